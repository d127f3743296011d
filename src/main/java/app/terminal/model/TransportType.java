package app.terminal.model;

/**
 * Transports a terminal session can use.
 */
public enum TransportType
{
	SSH,
	Local,
	Telnet,
	MOSH;
}
