/*
 * Prepares file lists for display. sortEntries reorders a list in place by sort mode. fromFile and
 * expandDirectories turn local files into FileModels whose long line matches the columns
 * FileModel.getPart reads. totalSize adds up sizes, walking directories on the local filesystem.
 */
package app.sftp.files;

import android.annotation.SuppressLint;
import android.os.Build;

import app.terminal.model.SortMode;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class FileUtils
{

	public static void sortEntries(List<FileModel> files, String path, SortMode mode)
	{
		List<FileModel> dirs = new ArrayList<>();
		List<FileModel> syms = new ArrayList<>();
		List<FileModel> fls = new ArrayList<>();
		List<FileModel> hidden = new ArrayList<>();
		FileModel secondPoint = null;
		FileModel firstPoint = null;

		// Each entry lands in one bucket: directory, else symlink, else plain file. The buckets
		// are later sorted separately and concatenated in that order.
		for (FileModel e : files)
		{
			// "." and ".." also start with a dot, so both go into hidden as well.
			if (e.getName().startsWith("."))
				hidden.add(e);
			if (e.getName().equals("."))
				secondPoint = e;
			if (e.getName().equals(".."))
				firstPoint = e;
			if (e.isDirectory())
				dirs.add(e);
			else if (e.isSymlink())
				syms.add(e);
			else
				fls.add(e);
		}

		// The list is cleared and refilled; every SortMode constant has a case, and a constant
		// reaching default would leave it empty.
		files.clear();
		switch (mode)
		{
			case Abc_hide:
			case Abc_show:
				Collections.sort(dirs);
				Collections.sort(syms);
				Collections.sort(fls);
				files.addAll(dirs);
				files.addAll(syms);
				files.addAll(fls);
				break;
			case Size_hide:
			case Size_show:
				// Descending by size: sizes 10 and 30 give signum(-20) = -1, negated to 1, so the
				// 30-byte file comes first. Directories and symlinks keep name order.
				Collections.sort(fls, new Comparator<FileModel>()
				{
					@Override
					public int compare(FileModel fileModel, FileModel fileModel2)
					{
						return (int) -Math.signum(fileModel.getSize() - fileModel2.getSize());
					}
				});
				Collections.sort(dirs);
				Collections.sort(syms);
				files.addAll(dirs);
				files.addAll(syms);
				files.addAll(fls);
				break;

			default:
				break;
		}
		// The dot entries are dropped before hiding and ".." is re-added afterwards, so it
		// survives the hide modes and lands at index 0. remove does nothing when the entry was
		// absent.
		files.remove(secondPoint);
		files.remove(firstPoint);

		switch (mode)
		{
			case Abc_hide:
			case Size_hide:
				files.removeAll(hidden);
		}

		// With a non-null path other than "/", a ".." row goes first, reusing the listed one or
		// creating a directory entry of size 0.
		if (path != null && !path.equals("/"))
			files.add(0, firstPoint != null ? firstPoint : new FileModel("..", "", 0, true, 0));
	}

	/**
	 * Flattens depth-first: each directory is followed by its contents. Children are named
	 * relative to path, such as "dir/child", so deeper levels still resolve against the same path.
	 * A directory whose listFiles returns null stays in the result without expanding.
	 */
	public static List<FileModel> expandDirectories(String path, List<FileModel> files)
	{
		List<FileModel> res = new ArrayList<>();

		for (FileModel file : files)
		{
			if (!file.isDirectory())
			{
				res.add(file);
			} else
			{
				res.add(file);
				List<FileModel> innerFiles = new ArrayList<>();
				List<FileModel> restoredFiles = new ArrayList<>();
				File dir = new File(String.format("%s/%s", path, file.getName()));
				if (dir.listFiles() == null)
					continue;
				for (File f : dir.listFiles())
				{
					innerFiles.add(fromFile(f));
				}

				for (FileModel fi : innerFiles)
				{
					if (".".equals(fi.getName()) || "..".equals(fi.getName()))
						continue;
					fi.setName(String.format("%s/%s", file.getName(), fi.getName()));
					restoredFiles.add(fi);
				}

				res.addAll(expandDirectories(path, restoredFiles));
			}
		}

		return res;
	}

	/**
	 * Builds owner-only permission bits: readable adds 256, writable 128, executable 64. A
	 * readable, writable, non-executable 1234-byte file gives "-rw- 1  -  -   1234  MMM dd yyyy"
	 * and mode 384, octal 600.
	 */
	@SuppressLint("NewApi")
	public static FileModel fromFile(File file)
	{
		int mode = 0;

		StringBuilder sb = new StringBuilder();
		if (file.isDirectory())
		{
			sb.append('d');
		} else
		{
			sb.append('-');
		}

		if (file.canRead())
		{
			sb.append('r');
			mode += 256;
		} else
		{
			sb.append('-');
		}

		if (file.canWrite())
		{
			sb.append('w');
			mode += 128;
		} else
		{
			sb.append('-');
		}

		// canExecute needs API level 9; below it the execute column reads '-' and no bit is added.
		if (Build.VERSION.SDK_INT >= 9 && file.canExecute())
		{
			sb.append('x');
			mode += 64;
		} else
		{
			sb.append('-');
		}
		// Directories show their entry count, or 0 when listFiles returns null; files always show
		// 1.
		if (file.isDirectory())
		{
			sb.append(" ");
			if (file.listFiles() != null)
			{
				sb.append(file.listFiles().length);
			} else
			{
				sb.append(0);
			}
			sb.append(" ");
		} else
		{
			sb.append(" ");
			sb.append(1);
			sb.append(" ");
		}
		sb.append(" ")
				.append("-")
				.append(" ")
				.append(" ")
				.append("-")
				.append(" ")
				.append("  ")
				.append(file.length())
				.append("  ");

		Date d = new Date(file.lastModified());
		// English month names keep the date as three tokens whatever the device locale; UTC fixes
		// the day regardless of device zone.
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy", Locale.ENGLISH);

		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		sb.append(sdf.format(d));

		return new FileModel(file.getName(), sb.toString(), file.length(), file.isDirectory(), mode);
	}

	/**
	 * Directories are measured on the local filesystem under path, files use their stored size;
	 * directorySize counts unreadable directories as 0.
	 */
	public static long totalSize(String path, List<FileModel> files)
	{
		long size = 0;
		for (FileModel f : files)
		{
			size += f.isDirectory() ? directorySize(String.format("%s/%s", path, f.getName())) : f.getSize();
		}

		return size;
	}

	private static long directorySize(String path)
	{
		long length = 0;
		File dir = new File(path);
		File[] files = dir.listFiles();

		if (files != null)
		{
			for (File file : files)
			{
				length += file.isDirectory() ? directorySize(file.getAbsolutePath()) : file.length();
			}
		}

		return length;
	}
}
