package app.terminal.session;

/**
 * Kind of a session: an interactive terminal, an SFTP file system, a background port forwarding
 * or a single exec command. A session and its transport must be of the same kind.
 */
public enum SessionType {
    Terminal,
    FileSystem,
    Background,
    Exec
}
