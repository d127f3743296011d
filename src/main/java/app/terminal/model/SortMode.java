/*
 * Sort key, size or name, paired with hiding or showing dot-files.
 */
package app.terminal.model;

public enum SortMode
{
	Size_hide,
	Size_show,
	Abc_hide,
	Abc_show
}
