/*
 * Recognises operating-system names. Each constant's alias list starts with its own name and adds
 * any constructor arguments. matchesAlias ignores case, so "ubuntu" and "DARWIN" match Ubuntu and
 * OSX.
 */
package app.terminal.model;

import com.server.auditor.ssh.client.icons.os.OsModelType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum OsType
{
	Raspbian("Raspbian GNU/Linux"),
	Centos("Centos Linux"),
	OSX("Darwin"),
	Ubuntu,
	Openbsd,
	Netbsd,
	Freebsd,
	Suse("Suse Linux"),
	Redhat,
	Fedora,
	Mageia,
	Arch("Arch Linux"),
	Gentoo("Gentoo Linux"),
	Debian("Debian GNU/Linux"),
	Linux,
	Android,
	RouterOS("MikroTik"),
	Unknown;
	private List<String> aliases;

	private OsType()
	{
		aliases = new ArrayList<>();
		aliases.add(name());
	}

	/**
	 * Chains to the no-arg constructor first so the list exists and already holds name() before
	 * extra aliases are appended.
	 */
	private OsType(String... aliss)
	{
		this();
		aliases.addAll(Arrays.asList(aliss));
	}

	public boolean matchesAlias(String alias)
	{
		for (String a : aliases)
		{
			if (a.equalsIgnoreCase(alias))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The OS model type of the same name, as hosts store it.
	 */
	public OsModelType toOsModelType()
	{
		return OsModelType.fromName(name());
	}
}
