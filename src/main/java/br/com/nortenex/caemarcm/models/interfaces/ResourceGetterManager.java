/*
 * Declares status codes, running from loading through three error kinds to done, and the accessors
 * that implementing resource getters provide.
 */
package br.com.nortenex.caemarcm.models.interfaces;

public interface ResourceGetterManager
{
	public int LOADING = 0;
	public int ERROR_SERVER_OFFLINE = 1;
	public int ERROR_RESOURCE_NOT_FOUND = 2;
	public int ERROR_GENERIC_ERROR = 3;
	public int GETTING_DONE = 4;

	public int getStatusField();
	public int getHandlers();
	public int setHandlers();
}
