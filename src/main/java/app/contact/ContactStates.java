/*
 * Integer constants naming three contact states: idle, running, done.
 */
package app.contact;

/**
 * 联系人状态
 *
 */
public class ContactStates {

	public final static int STATE_IDLE = 0;
	
	public final static int STATE_RUNNING = 1;
	
	public final static int STATE_DONE = 2;

}
