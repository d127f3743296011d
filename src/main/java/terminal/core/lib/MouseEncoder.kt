package terminal.core.lib

/**
 * Mouse reports for a tap: a left button press then its release at column x, row y (1-based),
 * in the report format the program turned on (TerminalEmulator.getMouseFormat): 0 normal (X10),
 * 1 UTF-8 (1005), 2 urxvt (1015), 3 SGR (1006).
 */
object MouseEncoder {
    /**
     * Button code 3 means release in the X10 and UTF-8 forms. The urxvt form adds 32, giving 35.
     * SGR repeats button 0 and marks the release with a final m.
     */
    private const val RELEASE = 3

    @JvmStatic
    fun encode(format: Int, x: Int, y: Int): String {
        // Values below 1 are raised to 1, since reports are 1-based.
        val column = maxOf(x, 1)
        val row = maxOf(y, 1)
        return when (format) {
            // Each value is offset by 32 and written as one char, so values past 223 become
            // multi-byte when sent as UTF-8.
            1 -> "\u001b[M" + code(0) + code(column) + code(row) + "\u001b[M" + code(RELEASE) + code(column) + code(row)
            2 -> "\u001b[32;$column;${row}M\u001b[35;$column;${row}M"
            3 -> "\u001b[<0;$column;${row}M\u001b[<0;$column;${row}m"
            // The normal format has one byte per value, so it reaches column and row 223 at most.
            else -> "\u001b[M" + code(0) + code(minOf(column, 223)) + code(minOf(row, 223)) +
                    "\u001b[M" + code(RELEASE) + code(minOf(column, 223)) + code(minOf(row, 223))
        }
    }

    /**
     * Offsets by 32 into printable range: column 1 becomes '!' (33), and 223 becomes 255, the
     * largest one-byte value.
     */
    private fun code(value: Int): Char = (value + 32).toChar()
}
