/*
 * Checked exception for settings load, parse and range failures, carrying a message.
 */
package com.ralbeno.kit.common.settings;

public class SettingsException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * The message goes unchanged to Exception, and no cause is attached.
	 */
	public SettingsException( String message )
	{
		super( message );
	}
}
