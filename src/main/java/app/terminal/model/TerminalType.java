/*
 * Terminal types with the term strings they carry.
 */
package app.terminal.model;

public enum TerminalType
{
	VANILLA("vanilla"),
	VT100("vt100"),
	XTERM("xterm"),
	XTERM256("xterm-256color");

	private String value;

	TerminalType(String value)
	{
		this.value = value;
	}

	/**
	 * Case-insensitive match on the string; anything unmatched, null included, falls back to
	 * VT100.
	 */
	public static TerminalType fromValue(String term)
	{
		for (TerminalType type : values())
		{
			if (type.getValue().equalsIgnoreCase(term))
				return type;
		}
		return VT100;
	}

	public String getValue()
	{
		return value;
	}
}
