package com.ralbeno.kit.common.settings;

/**
 * Thrown only for a missing setting or namespace. Because it extends SettingsException, the
 * getters with a default value catch only this type to fall back, while parse and range errors
 * still propagate.
 */
public class SettingsExistException extends SettingsException
{
	private static final long serialVersionUID = 1L;

	/* (non-Javadoc)
	 * Constructor which builds a message for you based on the namespace and
	 * the name of the missing setting.
	 */
	public SettingsExistException(String ns , String name)
	{
		super( "Setting '" + ns + "." + name + "' does not exist." );
	}

	/* (non-Javadoc)
	 * Constructor which takes a message. Please make sure the message is
	 * _helpful_ to the user, by indicating the problem, and offering insight
	 * such as the namespace.name of the missing setting.
	 */
	public SettingsExistException(String message)
	{
		super(message);
	}


	/* (non-Javadoc)
	 * Constructor which takes a message. Please make sure the message is
	 * _helpful_ to the user, by indicating the problem, and offering insight
	 * such as the namespace.name of the missing setting. In addition, please
	 * provide the namespace and name of the missing setting.
	 */
	public SettingsExistException(String message, String ns, String name)
	{
		super(message + " Please add '" + ns + "." + name + "' to your configuration.");
	}

}
