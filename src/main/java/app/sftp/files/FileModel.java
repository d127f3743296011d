/*
 * Represents one directory entry: name, an ls-style long line, size, mode and directory/symlink
 * flags. It is built from an SFTP DirEntry or directly, as FileUtils.fromFile does. The long line
 * is split into columns only when getPart first asks, and the owner and date helpers read that
 * cached result. Entries order by name.
 */
package app.sftp.files;

import android.text.TextUtils;

import com.valmenex.termius.libtermius.sftp.DirEntry;
import com.valmenex.termius.libtermius.sftp.FileAttributes;

import java.util.List;

public class FileModel implements Comparable<Object>
{
	private String name;
	private String longName;
	private long size;
	private int mode;
	private boolean directory;
	private boolean symlink;
	/**
	 * Non-empty space-separated tokens of longName, filled once on the first getPart call;
	 * trailing slots stay null when runs of spaces made the split produce more pieces than
	 * columns.
	 */
	private String[] parts;

	private String ownerInfo;
	private String dateInfo;

	// attribute type 1 marks a directory, type 5 a symlink
	public FileModel(String name, String longName, FileAttributes fileAttributes)
	{
		this(name, longName, fileAttributes.getSize(), fileAttributes.getType() == 1, fileAttributes.getMode(), fileAttributes.getType() == 5);
	}

	public FileModel(String name, String longName, long size, boolean directory, int mode)
	{
		this(name, longName, size, directory, mode, false);
	}

	public FileModel(String name, String longName, long size, boolean directory, int mode, boolean symlink)
	{
		this.name = name;
		this.longName = longName;
		this.size = size;
		this.directory = directory;
		this.mode = mode;
		this.symlink = symlink;
	}

	public static FileModel fromDirEntry(DirEntry dirEntry)
	{
		return new FileModel(dirEntry.getName(), dirEntry.getLongName(), dirEntry.getFileAttributes());
	}

	/**
	 * Appends to the given list and returns that same list, keeping anything already in it.
	 */
	public static List<FileModel> convertEntries(List<DirEntry> dirEntries, List<FileModel> ftpFiles)
	{
		for (DirEntry de : dirEntries)
		{
			ftpFiles.add(FileModel.fromDirEntry(de));
		}
		return ftpFiles;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public long getSize()
	{
		return size;
	}

	public int getMode()
	{
		return mode;
	}

	public boolean isDirectory()
	{
		return directory;
	}

	public boolean isSymlink()
	{
		return symlink;
	}

	/**
	 * Index 0 is permissions, 1 is the link-count, owner and group columns joined, 2 is size and 3
	 * is the three date tokens. For "drwx 3  -  -   1234  MMM dd yyyy" that gives drwx, "3 - -",
	 * 1234 and the date. Any other index, or any exception while parsing such as a null longName,
	 * yields an empty string.
	 */
	public String getPart(int index)
	{
		try
		{
			if (parts == null)
			{
				String[] temp = longName.split("\\ ");
				parts = new String[temp.length];
				int i = 0;
				for (String aTemp : temp)
				{
					if (!TextUtils.isEmpty(aTemp))
					{
						parts[i++] = aTemp;
					}
				}
			}

			switch (index)
			{
				case 0:
					return parts[0];
				case 1:
					return getOwnerInfo();
				case 2:
					return parts[4];
				case 3:
					return getDateInfo();
			}
		} catch (Exception e)
		{
			return "";
		}

		return "";
	}

	/**
	 * Reads parts, so it is only reached through getPart after parts is filled; the joined string
	 * is cached.
	 */
	private String getDateInfo()
	{
		if (dateInfo == null)
		{
			dateInfo = parts[5] + " " + parts[6] + " " + parts[7];
		}
		return dateInfo;

	}

	private String getOwnerInfo()
	{
		if (ownerInfo == null)
		{
			ownerInfo = parts[1] + " " + parts[2] + " " + parts[3];
		}
		return ownerInfo;
	}

	/**
	 * Case-sensitive name order, so "Zeta" sorts before "alpha"; a null or non-FileModel argument
	 * throws ClassCastException.
	 */
	@Override
	public int compareTo(Object another)
	{
		if (!(another instanceof FileModel))
			throw new ClassCastException("a decendent of FileModel must be given.");


		return name.compareTo(((FileModel) another).getName());
	}
}
