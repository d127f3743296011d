package app.terminal;

/**
 * Keys that send a sequence rather than a character, with the sequence an xterm sends for them.
 * The _APP forms are the cursor keys in application cursor mode; the modifiers send nothing.
 */
public enum KeyCode {
    Key_Alt(null),
    Key_Ctrl(null),
    Key_Esc("\033"),
    Key_BackSpace("\177"),
    Key_Delete("\033[3~"),
    Key_UpArrow("\033[A"),
    Key_DownArrow("\033[B"),
    Key_RightArrow("\033[C"),
    Key_LeftArrow("\033[D"),
    Key_UpArrow_APP("\033OA"),
    Key_DownArrow_APP("\033OB"),
    Key_RightArrow_APP("\033OC"),
    Key_LeftArrow_APP("\033OD"),
    Key_Home("\033[H"),
    Key_End("\033[F"),
    Key_Home_APP("\033OH"),
    Key_End_APP("\033OF"),
    Key_Page_Up("\033[5~"),
    Key_Page_Down("\033[6~"),
    Key_F1("\033OP"),
    Key_F2("\033OQ"),
    Key_F3("\033OR"),
    Key_F4("\033OS"),
    Key_F5_VT100("\033Ot"),
    Key_F6_VT100("\033Ou"),
    Key_F7_VT100("\033Ov"),
    Key_F8_VT100("\033Ol"),
    Key_F9_VT100("\033Ow"),
    Key_F10_VT100("\033Ox"),
    Key_F5_XTERM("\033[15~"),
    Key_F6_XTERM("\033[17~"),
    Key_F7_XTERM("\033[18~"),
    Key_F8_XTERM("\033[19~"),
    Key_F9_XTERM("\033[20~"),
    Key_F10_XTERM("\033[21~"),
    Key_F11_XTERM("\033[23~"),
    Key_F12_XTERM("\033[24~");

    final String sequence;

    KeyCode(String sequence) {
        this.sequence = sequence;
    }
}
