/*
 * The three forward kinds a forwarding setting can take.
 */
package app.terminal.model;

public enum ForwardType
{
	Local,
	Remote,
	Dynamic
}
