/*
 * Integer mode constants for contacts: none is 0, simple is 1.
 */
package app.contact;

public class ContactFlags
{
	public final static int MODE_NONE = 0;
	
	public final static int MODE_SIMPLE = 1;

}
