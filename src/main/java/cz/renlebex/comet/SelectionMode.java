/*
 * Integer constants for two selection modes: create is 0, open is 1.
 */
package cz.renlebex.comet;

class SelectionMode 
{
	public static final int MODE_CREATE=0;
	public static final int MODE_OPEN=1;
}
