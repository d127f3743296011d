/*
 * Feeds detectKeyType, detectShell and parseLinesReversed with text shaped like a host's command
 * output, and checks the enum value or list each one derives from it.
 */
package com.valmenex.terminal.utils;

import static org.junit.Assert.assertEquals;

import app.terminal.model.OsType;
import com.valmenex.terminal.transport.ssh.session.shell.ShellType;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The exec commands hand what the host printed to OsReleaseParser: OS name, shell, and history lines. */
@RunWith(RobolectricTestRunner.class)
public class OsReleaseParserTest {

    @Test
    public void detectsOsFromUnameAndOsReleaseOutput() {
        // The first line is the kernel name. For Linux, a name field the parser recognises picks
        // the OS; an ID it does not know, or empty text, gives Unknown.
        assertEquals(OsType.Ubuntu, OsReleaseParser.detectKeyType("Linux\nNAME=\"Ubuntu\" VERSION=\"22.04\""));
        assertEquals(OsType.OSX, OsReleaseParser.detectKeyType("Darwin\n"));
        assertEquals(OsType.RouterOS, OsReleaseParser.detectKeyType("MikroTik"));
        assertEquals(OsType.Unknown, OsReleaseParser.detectKeyType("Linux\nID=plan9"));
        assertEquals(OsType.Unknown, OsReleaseParser.detectKeyType(""));
    }

    @Test
    public void detectsShellFromItsPath() {
        assertEquals(ShellType.bash, OsReleaseParser.detectShell("/bin/bash\n"));
        // Leading and trailing spaces and the newline are ignored before the path is matched. A
        // shell outside the enum's values maps to unknown.
        assertEquals(ShellType.zsh, OsReleaseParser.detectShell(" /usr/bin/zsh "));
        assertEquals(ShellType.unknown, OsReleaseParser.detectShell("/usr/bin/fish"));
    }

    @Test
    public void historyComesNewestFirstWithoutZshPrefixes() {
        // The input has a zsh history prefix, a CRLF ending, a blank line and padded text. The
        // prefix up to the semicolon is cut, lines are trimmed, blank lines are dropped and the
        // order is reversed, so the last line comes first.
        assertEquals(Arrays.asList("ls -la", "cd /tmp"),
                OsReleaseParser.parseLinesReversed(": 1700000000:0;cd /tmp\r\n\n  ls -la  \n"));
    }
}
