package com.ralbeno.kit.common.settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A settings handler.
 *
 * The settings are loaded from a properties file. The properties file should be
 * formatted as such:
 * <br><br>
 * [namespace].[setting]=[value]
 * <br><br>
 * There is an option for specifying a default namespace. If a default namespace
 * is specified, then the prefix &lt;namespace&gt;. can be omitted, and the setting will
 * be looked up in the default namespace.
 *
 * An example file might look like
 * <br>
 * <br>
 * <em>spotinst.accessid=ACCESSID</em><br>
 * <em>spotinst.accesskey=ACCESSKEY</em><br>
 * <em>spotinst.accountid=id-12345678</em><br>
 * <br>
 * When loaded, the settings can be queried in one of two ways.<br>
 * <br>
 * getSetting("accessid") - if the default namespace is set to "spotinst"<br>
 * getSetting("spotinst", "accessid")
 */
public class Settings {

	/** Maps namespace to ( maps setting name to setting value ) */
	private Map<String , Map<String , String>> namespaces;

	/** The default namespace - used if only the setting is given (and not the full namespace.setting). */
	private String defaultNamespace;

	/**
	 * No default namespace is set, so every name-only lookup fails with SettingsExistException
	 * until setDefaultNamespace is called.
	 */
	public Settings()
	{
		namespaces = new HashMap<String, Map<String,String>>();
		this.defaultNamespace = null;
	}

	/**
	 * No default namespace is set here either; see initFromStream for the accepted line format and
	 * the errors thrown.
	 */
	public Settings(String path) throws SettingsException, UnsupportedEncodingException
	{
		namespaces = new HashMap<String,Map<String,String>>();
		this.initFromFile(path);
	}

	/**
	 * initFromStream closes its reader on every exit from its loop, which also closes this stream,
	 * so the caller cannot reuse it afterwards.
	 */
	public Settings(InputStream inputStream) throws SettingsException, UnsupportedEncodingException
	{
		namespaces = new HashMap<String,Map<String,String>>();
		this.initFromStream( inputStream );
	}

	public Settings(String path, String defaultNamespace) throws SettingsException, UnsupportedEncodingException
	{
		// The whole file is loaded before the namespace is checked, so an empty namespace still
		// reads the file before throwing.
		this( path );

		// Only the empty string is rejected. Null is allowed and leaves name-only lookups failing
		// until setDefaultNamespace is called.
		if ( defaultNamespace != null )
		{
			if ( defaultNamespace.length( ) < 1 )
				throw new SettingsException( "Invalid namespace (" + defaultNamespace + ")" );
		}

		this.defaultNamespace = defaultNamespace;
	}

	/**
	 * Copy constructor for Settings class.
	 *
	 * Does a shallow copy of the namespaces - they are not deep copied.
	 *
	 * @param settings The Settings object to copy.
	 */
	public Settings(Settings settings)
	{
		// The map is shared, not copied, so setSetting on either object changes what both see.
		// defaultNamespace is a plain field, so changing it on one leaves the other alone.
		this.namespaces = settings.namespaces;
		this.defaultNamespace = settings.defaultNamespace;
	}

	/**
	 * Initialize the settings storage from a stream.
	 *
	 * @param inputStream Stream to read the settings from. Must not be null.
	 * @throws SettingsException
	 * @throws UnsupportedEncodingException
	 */
	private void initFromStream(InputStream inputStream) throws SettingsException, UnsupportedEncodingException
	{
		// Create the stream reader based in UTF-8, and a buffered reader to wrap the
		// InputStreamReader to handle the readLine requests.
		InputStreamReader reader = new InputStreamReader( inputStream , "UTF-8" );
		BufferedReader in = new BufferedReader( reader );

		// Each line must have the form namespace.key=value. A later line with the same namespace
		// and key overwrites the earlier one.
		while ( true )
		{
			String line;

			// Read the next line
			try
			{
				line = in.readLine( );
			}
			catch (IOException e)
			{
				// Close the reader ...
				try
				{
					// Closing the BufferedReader also closes the wrapped reader and the underlying
					// stream. Every exit from this loop does this before it returns or throws.
					in.close( );
					reader.close( );
				}
				catch (IOException et)
				{
					// Don't care...
				}

				throw new SettingsException( "Failed to read settings (" + e.getMessage() + ")" );
			}

			// End of file?
			if ( line == null )
			{
				// Close the reader ...
				try
				{
					in.close( );
					reader.close( );
				}
				catch (IOException et)
				{ /* Don't care */ }

				return;
			}

			// Not really a line...
			if ( line.startsWith("#") || ((line.trim()).length() == 0) )
				continue;

			// Line formatted incorrectly
			String [] tmp = line.split("=");
			// Only a '#' in the first column marks a comment, so an indented '# x' reaches this
			// check and fails here. split drops trailing empty strings, so 'ns.key=' yields one
			// part and is rejected. 'ns.key=a=b' yields three parts, so values that are empty or
			// contain '=' cannot come from a file.
			if ( tmp.length != 2 )
			{
				// Close the reader ...
				try
				{
					in.close( );
					reader.close( );
				}
				catch (IOException et)
				{ /* Don't care */ }

				throw new SettingsException( "Malformed settings line ('" + line + "')" );
			}

			// Split up the first part to begin.
			String [] tmp2 = tmp[0].split("\\.");
			// The key part needs exactly one dot: 'key=v' has no namespace and 'a.b.c=v' has too
			// many. Namespace, key and value are then trimmed, so 'ns . key = v ' stores 'v' under
			// ns and key.
			if ( tmp2.length != 2 )
			{
				try
				{
					in.close();
					reader.close();
				}
				catch ( IOException et )
				{
					// Don't care...
				}

				throw new SettingsException( "Malformed settings line, missing namespace ('" + line + "')" );
			}

			// Parse out the namespace, key, and value.
			String namespace = tmp2[0].trim( );
			String key = tmp2[1].trim( );
			String value = tmp[1].trim( );

			// Add the namespace to the master list if we haven't seen it yet
			if (!namespaces.containsKey(namespace))
				namespaces.put(namespace, new HashMap<String,String>());

			// Shove the key /value into the map for this namespace.
			namespaces.get(namespace).put(key, value);
		}
	}

	/**
	 * Initialize the settings storage from file.
	 *
	 * @param path Path to settings file. Must not be null.
	 * @throws SettingsException
	 * @throws UnsupportedEncodingException
	 */
	private void initFromFile(String path) throws SettingsException, UnsupportedEncodingException
	{
		// Does this settings file exist?
		File f = new File( path );
		// A missing path or a directory is reported as a SettingsException here, so
		// FileInputStream never sees it.
		if (!(f.exists() && f.isFile()))
			throw new SettingsException( "Settings file not found at path (" + path + ")" );

		// Open a stream to the file.
		FileInputStream fin;
		try
		{
			fin = new FileInputStream( path );
		}
		catch (FileNotFoundException e)
		{
			throw new SettingsException( "Failed to open settings file. (" + e.getMessage( ) + ")" );
		}

		// initFromStream closes the stream on its normal and error exits. This finally also covers
		// an unchecked exception thrown from inside it, and closing an already closed stream has
		// no effect.
		try
		{
			this.initFromStream( fin );
		}
		finally
		{
			try
			{
				fin.close( );
			}
			catch (IOException e)
			{
				// Failed to close the file, oh well...
			}
		}
	}

	/**
	 * Adds or replaces a setting on this object.
	 *
	 * @param namespace The namespace of the setting being added/replaced.
	 * @param name The setting name being added/replaced.
	 * @param value The value of the setting being added/replaced.
	 */
	public void setSetting( String namespace , String name , String value )
	{
		// A null namespace falls back to the default namespace, as in getSetting. The map may be
		// shared with copies and with objects from getSettingsForNamespace, so the change shows
		// through all of them.
		if ( namespace == null )
			namespace = this.defaultNamespace;

		if (!namespaces.containsKey(namespace))
			namespaces.put(namespace, new HashMap<String,String>());

		namespaces.get(namespace).put(name, value);
	}

	/**
	 * Gets a setting from the settings object
	 *
	 * @param namespace The namespace of the setting, may be null if a default namespace has been specified.
	 * @param name The name of the setting
	 * @param exc An exception message. This is the message included if @throws SettingsExistException is thrown.
	 * @return The value of the setting.
	 */
	public String getSetting( String namespace , String name , String exc ) throws SettingsExistException
	{
		// With pleaseAdd false, a missing setting throws exc unchanged, or the generated 'does not
		// exist' message when exc is null.
		return getSetting( namespace , name , exc , false );
	}

	/**
	 * For a missing setting the message is chosen in this order: pleaseAdd true appends a hint to
	 * add 'ns.name'; otherwise a null exc gives the generated message; otherwise exc is used as
	 * is. A null namespace with no default namespace always counts as missing.
	 */
	public String getSetting( String namespace , String name , String exc , boolean pleaseAdd ) throws SettingsExistException
	{
		// Null namespace implies we're using default namespace.
		if ( namespace == null )
			namespace = this.defaultNamespace;

		// Does the requested setting exist
		if ( ! settingExists( namespace , name ) )
		{
			// If add instructions provided, construct a helpful message.
			if ( pleaseAdd == true )
				throw new SettingsExistException( exc , namespace , name );
			else if ( exc == null )
				throw new SettingsExistException( namespace , name );
			else
				throw new SettingsExistException( exc );
		}

		return namespaces.get(namespace).get(name);
	}

	public String getSetting( String name , String exc ) throws SettingsExistException
	{
		return getSetting( null , name , exc , false );
	}

	public String getSetting( String name , String exc , boolean pleaseAdd ) throws SettingsExistException
	{
		return getSetting( null , name , exc , pleaseAdd );
	}

	/**
	 * Gets a boolean value from the setting object associated with the provided name.
	 */
	public boolean getBooleanSetting( String name )
		throws SettingsException
	{
		return getBooleanSetting( null , name );
	}

	/**
	 * Gets a boolean value from the setting object associated with the provided namespace and name.
	 */
	public boolean getBooleanSetting( String namespace , String name )
		throws SettingsException
	{
		// The namespace to use when throwing the SettingsException below
		String ns;

		// Use the default namespace if a NULL is provided
		if ( namespace == null )
			ns = this.defaultNamespace;
		else
			ns = namespace;

		// Get the setting. Throws SettingsExistException if the namespace/name is invalid.
		String valStr = this.getSetting( namespace , name , null );

		// Only 'true' and 'false' are accepted, in any letter case; '1', 'yes' or 'on' throw. A
		// missing setting has already thrown SettingsExistException above.
		if ( valStr.equalsIgnoreCase("true") )
			return true;
		else if ( valStr.equalsIgnoreCase("false") )
			return false;
		else
			throw new SettingsException(
				"Unknown value for setting '" + ns + "." + name + "'." +
				" Expected 'true' or 'false', found '" + valStr + "'."
			);
	}

	/**
	 * Gets a double value from this settings object from the specified name and namespace.
	 * If it is not found, the default value provided is returned.
	 */
	public double getDoubleSetting( String name , double min , double max , double defVal )
		throws SettingsException
	{
		return getDoubleSetting( null , name , min , max , defVal );
	}

	/**
	 * Only a missing setting yields defVal. SettingsExistException is the only subclass caught, so
	 * an unparsable or out-of-range value still throws.
	 */
	public double getDoubleSetting( String namespace , String name , double min , double max , double defVal )
		throws SettingsException
	{
		try
		{
			// Attempt to fetch the setting according to provided values.
			return getDoubleSetting( namespace , name , min , max );
		}
		catch ( SettingsExistException e ) // Setting doesn't exist, no worries, we'll return the default.
		{
			return defVal;
		}
		// Continue to throw any and all SettingsException errors.
	}

	/**
	 * Gets a double value from this settings object from the specified namespace and name.
	 */
	public double getDoubleSetting( String namespace , String name )
		throws SettingsException
	{
		// The namespace to use when throwing the SettingsException below
		String ns;

		// Use the default namespace if a NULL is provided
		if ( namespace == null )
			ns = this.defaultNamespace;
		else
			ns = namespace;

		// Pull out the string version of the setting - will throw SettingsExistException if D.N.E..
		String valStr = this.getSetting( namespace , name , null );

		// Attempt to parse and return the value
		try
		{
			// parseDouble ignores surrounding whitespace and accepts forms such as '1e3'. No k/m/g
			// suffix is understood here, unlike getIntSetting, so '2k' throws.
			return Double.parseDouble( valStr );
		}
		catch ( NumberFormatException e )
		{
			// Throw an error stating we were unable to parse the value
			throw new SettingsException(
				"Invalid setting '" + ns + "." + name + "'" +
				" Expected a double, found '" + valStr + "'."
			);
		}
	}

	/**
	 * Gets a double value from this settings object from the specified namespace and name.
	 * Throws a SettingsException if the value is not within the [min,max] inclusive range.
	 */
	public double getDoubleSetting( String namespace , String name , double min , double max )
			throws SettingsException
	{
		// First, get the setting. Will trigger errors if need be.
		double val = this.getDoubleSetting( namespace , name );

		// Is the setting value within bounds?
		if ( val < min || val > max )
		{
			// The namespace to use when throwing the SettingsException below
			String ns;

			// Use the default namespace if a NULL is provided
			if ( namespace == null )
				ns = this.defaultNamespace;
			else
				ns = namespace;

			// Both bounds are inclusive: with min 0 and max 1, both 0.0 and 1.0 pass and 1.01
			// throws.
			throw new SettingsException(
				"Invalid setting '" + ns + "." + name + "'" +
				" Expected a double in range [" + min + "," + max + "], found '" + val + "'."
			);
		}

		// Return the validated value.
		return val;
	}

	/**
	 * Gets an double value from this settings object from the specified name.
	 * Throws a SettingsException if the value is not within the [min,max] inclusive range.
	 */
	public double getDoubleSetting( String name , double min , double max )
			throws SettingsException
	{
		return this.getDoubleSetting( null , name , min , max );
	}

	/**
	 * Gets an double value from this settings object from the specified name.
	 */
	public double getDoubleSetting( String name )
			throws SettingsException
	{
		return this.getDoubleSetting( null , name );
	}

	/**
	 * Gets an integer value from this settings object with the specified name.
	 * Throws a SettingsException if the setting does not exist or cannot be safely converted to an int.
	 * Will automatically parse common SI units such as 'k' (to the base 10), 'm', and 'g'
	 */
	public int getIntSetting( String name ) throws SettingsException
	{
		return this.getIntSetting( null , name );
	}

	/**
	 * Gets an integer value from this settings object with the specified name and namespace.
	 * Throws a SettingsException if the setting does not exist or cannot be safely converted to an int.
	 * Will automatically parse common SI units such as 'k' (to the base 10), 'm', and 'g'
	 */
	public int getIntSetting( String namespace , String name )
  			throws SettingsException
	{
		// ns is only used in messages. The original namespace is still passed on, so getSetting
		// applies the default itself.
		String ns = namespace == null ? this.defaultNamespace : namespace;
		String setStr = getSetting( namespace , name , null );

		// raw keeps the suffix for the overflow message. The parse error below reports the text
		// after the suffix is removed.
		String raw = setStr;

		// siMultiplier keeps track of the multiplier to adjust considering SI units.
		BigInteger siMultiplier = null;

		// Check if the value has an exponent.
		if ( setStr.endsWith( "k" ) || setStr.endsWith( "K" ) )
		{
			// Suffixes are decimal and work in any letter case: k is 10^3, m is 10^6 (mega, not
			// milli) and g is 10^9. Only one trailing letter is stripped, so '2kk' fails to parse.
			siMultiplier = BigInteger.valueOf( 10l ).pow( 3 );
			setStr = setStr.substring( 0 , setStr.length() - 1 );
		}
		else if ( setStr.endsWith( "m" ) || setStr.endsWith( "M" ) )
		{
			siMultiplier = BigInteger.valueOf( 10l ).pow( 6 );
			setStr = setStr.substring( 0 , setStr.length() - 1 );
		}
		else if ( setStr.endsWith( "g" ) || setStr.endsWith( "G" ) )
		{
			siMultiplier = BigInteger.valueOf( 10l ).pow( 9 );
			setStr = setStr.substring( 0 , setStr.length() - 1 );
		}

		// Attempt to parse out the value.
		int value = 0;
		try
		{
			// The part before the suffix must itself be an int. '1.5k' fails because parseInt
			// accepts no fraction, and a bare 'k' leaves an empty string that also fails.
			value = Integer.parseInt( setStr );
		}
		catch (NumberFormatException e)
		{
			throw new SettingsException( "Invalid value for '" + ns + "." + name + "'. "
					+ "Expected an integer, found '" + setStr + "'." );
		}

		// Check if we're just done.
		if ( siMultiplier == null )
			return value;
		else // Make sure the multiplied number does not overflow.
		{
			// Convert to a big integer so we can check for overflow.
			BigInteger res = BigInteger.valueOf( value );
			// BigInteger prevents silent wraparound. '3g' gives 3,000,000,000, which is above
			// Integer.MAX_VALUE 2,147,483,647 and is rejected. '2147483k' gives 2,147,483,000,
			// which fits.
			res = res.multiply( siMultiplier );

			// Build the maximum and minimum integer values in Big Integer format.
			BigInteger max = BigInteger.valueOf( Integer.MAX_VALUE );
			BigInteger min = BigInteger.valueOf( Integer.MIN_VALUE );

			// Check for overflow, '-3g' is below Integer.MIN_VALUE and is rejected too.
			if ( res.max( max ).equals( max ) && res.min( min ).equals( min ) )
				return res.intValue();
			else
			{
				throw new SettingsException( "Invalid value for '" + ns + "." + name
					+ "'. Too large to fit an integer '" + raw + "'." );
			}
		}
	}

	/**
	 * Gets an integer value from this settings object with the specified namespace and name.
	 * Throws a SettingsException if the base setting does not exist or cannot be safely converted to an int,
	 * or if the converted value is not within the [min,max] range provided.
	 * Will automatically parse common SI units such as 'k' (to the base 10), 'm', and 'g'
	 */
	public int getIntSetting( String namespace , String name , int min , int max )
			throws SettingsException
	{
		// First, get the base setting. Will cause errors if need be.
		int val = this.getIntSetting( namespace , name );

		// Is the value within bounds?
		if ( val < min || val > max )
		{
			// The namespace to use when throwing the SettingsException below
			String ns;

			// Use the default namespace if a NULL is provided
			if ( namespace == null )
				ns = this.defaultNamespace;
			else
				ns = namespace;

			// Bounds are inclusive and apply after the suffix is expanded: '2k' passes with max
			// 2000 and throws with max 1999.
			throw new SettingsException(
				"Invalid setting for '" + ns + "." + name + "'. " +
				"Expected an integer in range [" + min + ", " + max + "], found " + val + "."
			);
		}

		// Return the validated value.
		return val;

	}

	/**
	 * Gets an Integer value from this settings object with the specified name and namespace.
	 * Throws a SettingsException if the base setting does not exist or cannot be safely converted to an int,
	 * or if the converted value is not within the [min,max] range provided.
	 * Will automatically parse common SI units such as 'k' (to the base 10), 'm', and 'g'
	 */
	public int getIntSetting( String name , int min , int max )
			throws SettingsException
	{
		return this.getIntSetting( null , name , min , max );
	}

	/**
	 * Gets an Integer value from this settings object with the specified name and namespace,
	 * or returns the default value provided if the setting isn't there.
	 *
	 * Throws a SettingsException if the base setting cannot be safely converted to an int,
	 * or if the converted value is not within the [min,max] range provided.
	 * Will automatically parse common SI units such as 'k' (to the base 10), 'm', and 'g'
	 */
	public int getIntSetting( String name , int min , int max , int defVal )
			throws SettingsException
	{
		return this.getIntSetting( null , name , min , max , defVal );
	}

	/**
	 * Only a missing setting returns defVal. A bad or out-of-range value still throws.
	 */
	public int getIntSetting( String namespace , String name , int min , int max , int defVal )
				throws SettingsException
	{
		try
		{
			// Attempt to fetch the setting according to provided values.
			return this.getIntSetting( namespace , name , min , max );
		}
		catch ( SettingsExistException e ) // Setting doesn't exist, no worries, we'll return the default.
		{
			return defVal;
		}
		// Continue to throw any and all SettingsException errors.
	}

	/**
	 * Gets a 64-bit long value from this settings object with the specified name.
	 * Throws a SettingsException if the setting does not exist or cannot be safely converted to a long.
	 * Will automatically parse common SI units such as 'k' (to the base 10), 'm', and 'g'
	 */
	public long getLongSetting( String name ) throws SettingsException
	{
		return this.getLongSetting( null , name );
	}

	/**
	 * Gets an 64-bit long value from this settings object with the specified name and namespace.
	 * Throws a SettingsException if the setting does not exist or cannot be safely converted to a long.
	 * Will automatically parse common SI units such as 'k' (to the base 10), 'm', and 'g'
	 */
	public long getLongSetting( String namespace , String name )
			throws SettingsException
	{
		// The message passed to getSetting below matches the generated one. It is still a
		// SettingsExistException, so the defVal overloads can detect a missing setting.
		String ns = ( namespace == null ) ? this.defaultNamespace : namespace;

		// Pull up the string version of the setting
		String setStr = this.getSetting( namespace , name , "Setting '" + ns + "." + name + "' does not exist." );

		// Save off the original string
		String raw = setStr;

		// Multiplier for an SI unit suffix, if any
		BigInteger siMultiplier = null;

		// Check if the value has an exponent.
		if ( setStr.endsWith( "k" ) || setStr.endsWith( "K" ) )
		{
			// The suffix rules are the same as in getIntSetting.
			siMultiplier = BigInteger.valueOf( 10l ).pow( 3 );
			setStr = setStr.substring( 0 , setStr.length() - 1 );
		}
		else if ( setStr.endsWith( "m" ) || setStr.endsWith( "M" ) )
		{
			siMultiplier = BigInteger.valueOf( 10l ).pow( 6 );
			setStr = setStr.substring( 0 , setStr.length() - 1 );
		}
		else if ( setStr.endsWith( "g" ) || setStr.endsWith( "G" ) )
		{
			siMultiplier = BigInteger.valueOf( 10l ).pow( 9 );
			setStr = setStr.substring( 0 , setStr.length() - 1 );
		}

		// Attempt to parse out the value.
		long value = 0l;
		try
		{
			// A number already beyond the long range fails here in parseLong. It is reported as
			// not an integer before the overflow check is reached.
			value = Long.parseLong( setStr );
		}
		catch (NumberFormatException e)
		{
			throw new SettingsException( "Invalid value for '" + ns + "." + name + "'. "
					+ "Expected an integer, found '" + setStr + "'." );
		}

		// Check if we're just done.
		if ( siMultiplier == null )
			return value;
		else // Make sure the multiplied number does not overflow.
		{
			// Convert to a big integer so we can check for overflow.
			BigInteger res = BigInteger.valueOf( value );
			// For example, '10000000000000000k' is 1e19, which is above Long.MAX_VALUE
			// 9,223,372,036,854,775,807, so it throws. '9000000000000000k' is 9e18 and fits.
			res = res.multiply( siMultiplier );

			// Build the maximum and minimum long values in Big Integer format.
			BigInteger max = BigInteger.valueOf( Long.MAX_VALUE );
			BigInteger min = BigInteger.valueOf( Long.MIN_VALUE );

			// Check for overflow, below Long.MIN_VALUE too.
			if ( res.max( max ).equals( max ) && res.min( min ).equals( min ) )
				return res.longValue();
			else
			{
				throw new SettingsException( "Invalid value for '" + ns + "." + name
					+ "'. Too large to fit a long '" + raw + "'." );
			}
		}
	}

	/**
	 * Gets an 64-bit long value from this settings object with the specified name and namespace.
	 * Throws a SettingsException if the base setting does not exist or cannot be safely converted to a long,
	 * or if the converted value is not within the [min,max] range provided.
	 * Will automatically parse common SI units such as 'k' (to the base 10), 'm', and 'g'
	 */
	public long getLongSetting( String name , long min , long max )
			throws SettingsException
	{
		return this.getLongSetting( null , name , min , max );
	}

	/**
	 * Gets an 64-bit long value from this settings object with the specified name and namespace,
	 * or returns the default value provided if the setting isn't there.
	 *
	 * Throws a SettingsException if the base setting cannot be safely converted to a long,
	 * or if the converted value is not within the [min,max] range provided.
	 * Will automatically parse common SI units such as 'k' (to the base 10), 'm', and 'g'
	 */
	public long getLongSetting( String name , long min , long max , long defVal )
			throws SettingsException
	{
		return this.getLongSetting( null , name , min , max , defVal );
	}

	/**
	 * Only a missing setting returns defVal. Parse, overflow and range errors still throw.
	 */
	public long getLongSetting( String namespace , String name , long min , long max , long defVal )
				throws SettingsException
	{
		try
		{
			// Attempt to fetch the setting according to provided values.
			return this.getLongSetting( namespace , name , min , max );
		}
		catch ( SettingsExistException e ) // Setting doesn't exist, no worries, we'll return the default.
		{
			return defVal;
		}
		// Continue to throw any and all SettingsException errors.
	}

	/**
	 * Gets an 64-bit long value from this settings object with the specified name and namespace.
	 * Throws a SettingsException if the base setting does not exist or cannot be safely converted to a long,
	 * or if the converted value is not within the [min,max] range provided.
	 * Will automatically parse common SI units such as 'k' (to the base 10), 'm', and 'g'
	 */
	public long getLongSetting( String namespace, String name , long min , long max )
			throws SettingsException
	{
		// First, get the base setting. Will cause errors if need be.
		long val = this.getLongSetting( namespace , name );

		// Is the value within bounds?
		if ( val < min || val > max )
		{
			// The namespace to use when throwing the SettingsException below
			String ns;

			// Use the default namespace if a NULL is provided
			if ( namespace == null )
				ns = this.defaultNamespace;
			else
				ns = namespace;

			// Both bounds are inclusive and apply after any suffix is expanded.
			throw new SettingsException(
				"Invalid setting for '" + ns + "." + name + "'. " +
			    "Expected an integer in range [" + min + ", " + max + "], found " + val + "."
		  );
		}

		// Return the validated value.
		return val;

	}

	public boolean containsSetting( String name )
	{
		return containsSetting( null , name );
	}

	/**
	 * A missing namespace or name, a null name, or a null namespace with no default namespace all
	 * give false.
	 */
	public boolean containsSetting( String namespace , String name )
	{
		try
		{
			getSetting( namespace , name , "Setting not found" );
		}
		catch ( SettingsExistException e )
		{
			return false;
		}

		return true;
	}

	/**
	 * Gets a collection representing a comma delimited list of values from
	 * the configuration file.
	 */
	public Collection< String > getList( String namespace , String name )
			throws SettingsExistException
	{
		String rawValue = getSetting( namespace , name , null);


		// split drops trailing empty strings, so 'a,b,' gives two elements and ',' gives none,
		// which returns the empty list. Empty elements in the middle remain: 'a,,b' gives 'a', ''
		// and 'b'.
		String[] values = rawValue.split( ",");

		if ( values.length < 1 )
			return new ArrayList< String >(0);

		ArrayList< String > retVal = new ArrayList< String >( values.length );
		for ( String value : values )
			retVal.add( value.trim() );

		return retVal;
	}

	/**
	 * Gets an array of ints representing a comma delimited list of values from
	 * the configuration file associated with the provided name.
	 */
	public int [] getIntArray( String name ) throws SettingsException
	{
		// Passing defaultNamespace here has the same effect as passing null, because the
		// two-argument form falls back to the default anyway.
		return getIntArray( this.defaultNamespace , name );
	}

	/**
	 * Gets an array of ints representing a comma delimited list of values from
	 * the configuration file associated with the namespace and name provided.
	 */
	public int [] getIntArray( String namespace , String name ) throws SettingsException
	{
		String rawValue = getSetting( namespace , name , null );

		// Split out the elements using the comma as a delimiter.
		String [] values = rawValue.split( "," );

		// If there were no values ... just return an empty list.
		if ( values == null || values.length < 1 )
			return new int[0];

		int [] ret = new int[ values.length ];

		for ( int i=0; i<values.length; i++ )
		{
			try
			{
				// Each element is trimmed, so '1, 2, 3' gives {1, 2, 3}. No k/m/g suffix is
				// understood, and an empty element such as the one in '1,,2' throws. The message
				// names the element, not the setting.
				ret[i] = Integer.parseInt( values[i].trim() );
			}
			catch ( NumberFormatException e )
			{
				throw new SettingsException( "Not an integer '" + values[ i ] + "'." );
			}
		}

		return ret;
	}

	/**
	 * Gets an array of strings representing a comma delimited list of values
	 * associated with the provided name.
	 */
	public String [] getStringArray( String name ) throws SettingsExistException
	{
		return getStringArray( this.defaultNamespace , name );
	}

	/**
	 * Gets an array of strings representing a comma delimited list of values from
	 * the configuration file associated with the namespace and name provided.
	 */
	public String [] getStringArray( String namespace , String name ) throws SettingsExistException
	{
		String rawValue = getSetting( namespace , name , null );

		// Split out the elements using the comma as a delimiter.
		String [] values = rawValue.split( "," );

		// If there were no values ... just return an empty list.
		if ( values == null || values.length < 1 )
			return new String[0];

		// Copy and trim surrounding whitespace.
		String [] ret = new String[ values.length ];
		// Trailing empty elements were already dropped by split. Inner empty ones come back as
		// empty strings.
		for ( int i=0; i<values.length; i++ )
			ret[i] = values[ i ].trim();

		return ret;
	}

	public Collection< String > getList( String name ) throws SettingsExistException
	{
		return getList( null , name );
	}

	/**
	 * Gets a Settings object for the specified namespace.
	 *
	 * If the namespace does not exist, an exception is thrown.
	 *
	 * The entire (unfiltered) set of settings is shared by the returned Settings
	 * object for space efficiency, which means you should not update the settings
	 * of the input settings object after extracting a child.
	 *
	 * If you need to update a base set of settings, it is meant to either be done
	 * before any children are extracted, in which case mutation may be acceptable,
	 * or where the children are extracted after mutating actions, in which case
	 * it makes no difference.
	 *
	 * @param namespace The namespace to use for the settings object.
	 * @return A Settings object with the default namespace set appropriately.
	 * @throws SettingsExistException
	 */
	public Settings getSettingsForNamespace( String namespace )
		throws SettingsExistException
	{
		// Make sure the namespace provided actually exists
		if ( !namespaces.containsKey( namespace ) )
			throw new SettingsExistException( "Namespace does not exist (" + namespace + ")" );

		// Build the return value and set the namespace appropriately
		Settings retVal = new Settings( this );
		// Only the child's default namespace changes. Its map is this object's map, so setSetting
		// on either object shows through the other.
		retVal.setDefaultNamespace( namespace );

		// Return the new setting object.
		return retVal;
	}

	/**
	 * Set default namespace.
	 *
	 * @param namespace
	 */
	public void setDefaultNamespace( String namespace )
	{
		// No check is made here, unlike in the path-and-namespace constructor. A null value makes
		// every name-only lookup report the setting as missing.
		this.defaultNamespace = namespace;
	}

	/**
	 * Check if a setting exists.
	 *
	 * @param namespace Namespace of setting.
	 * @param name Name of setting.
	 * @return Whether or not the setting exists in our settings object.
	 */
	private boolean settingExists( String namespace , String name )
	{
		// Fail on null namespace
		if ( namespace == null )
			return false;

		// Fail on null name
		if ( name == null )
			return false;

		// The namespace must exist
		if ( !namespaces.containsKey( namespace ) )
			return false;

		// The name must exist within the namespace
		Map<String,String> names = namespaces.get( namespace );
		return names.containsKey( name );
	}

	/**
	 * Returns the default namespace, which is null when none was set.
	 */
	public String getNamespace() {
		return this.defaultNamespace;
	}
}
