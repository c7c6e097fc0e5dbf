/*
 * Compresses and decompresses byte ranges with gzip in memory, writes zip archives of a whole
 * directory tree or of chosen files, and extracts zip archives into a folder. Archiving walks the
 * tree recursively through zipEntry, which names each entry by its path below the starting point;
 * the public overloads only open and close the output. Extraction resolves each entry to a
 * canonical path and skips any that would land outside the target folder.
 */
package fox.core.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

/**
 * GZIP工具类
 */
public class GZIPUtil {

	/**
	 * One-megabyte copy buffer size, allocated fresh on each unzip, file-copy and extraction call.
	 */
	private static final int BUFFER_SIZE = 1024 * 1024;

	/**
	 * gzip压缩
	 * @param content 数据
	 * @param off     数据内偏移
	 * @param len     数据内长度
	 * @return 返回压缩后的数据
	 * @throws IOException
	 */
	public static byte[] zip(byte[] content, int off, int len) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzipOut = new GZIPOutputStream(out);
		gzipOut.write(content, off, len);
		// Closing finishes the deflater and writes the gzip trailer, so the bytes are complete
		// only after this call.
		gzipOut.close();
		return out.toByteArray();
	}

	/**
	 * gzip解压缩
	 * @param content 数据
	 * @param pos     数据内偏移
	 * @param len     数据内长度
	 * @return 返回解压后的数据
	 * @throws IOException
	 */
	public static byte[] unzip(byte[] content, int pos, int len) throws IOException {
		GZIPInputStream zipIn = new GZIPInputStream(new ByteArrayInputStream(content, pos, len));
		// The compressed length is only a starting capacity; the stream grows past it as needed.
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream(len);
		byte[] buff = new byte[BUFFER_SIZE];
		int length = 0;
		// read returns -1 only at the end of the gzip data; corrupt or truncated input raises
		// IOException instead.
		while ((length = zipIn.read(buff)) != -1) {
			byteOut.write(buff, 0, length);
		}
		zipIn.close();
		return byteOut.toByteArray();
	}

	/**
	 * 文件压缩
	 * @param srcFiles     要压缩的文件列表
	 * @param zipFile      目标zip压缩文件
	 * @param relativeFile 相对路径起点
	 * @throws IOException
	 */
	public static void zipFiles(File[] srcFiles, File zipFile, File relativeFile) throws IOException {
		zipFiles(srcFiles, zipFile, "", relativeFile);
	}

	/**
	 * 文件压缩
	 * @param srcFiles     要压缩的文件列表
	 * @param zipFile      目标zip压缩文件
	 * @param comment      注释内容，如果没有则为空
	 * @param relativeFile 相对路径起点
	 * @throws IOException
	 */
	public static void zipFiles(File[] srcFiles, File zipFile, String comment, File relativeFile) throws IOException {
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(zipFile));
			zipFiles(srcFiles, out, comment, relativeFile);
		} finally {
			// Close errors are swallowed so they do not replace an exception thrown while zipping.
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 文件压缩
	 * @param srcFiles     要压缩的文件列表
	 * @param out          输出流对象
	 * @param relativeFile 相对路径起点
	 * @throws IOException
	 */
	public static void zipFiles(File[] srcFiles, OutputStream out, File relativeFile) throws IOException {
		zipFiles(srcFiles, out, "", relativeFile);
	}

	/**
	 * 文件压缩
	 * @param srcFiles     要压缩的文件列表
	 * @param out          输出流对象
	 * @param comment      注释
	 * @param relativeFile 相对路径起点
	 * @throws IOException
	 */
	public static void zipFiles(File[] srcFiles, OutputStream out, String comment, File relativeFile) throws IOException {
		ZipOutputStream zipOut = null;
		try {
			zipOut = new ZipOutputStream(out);
			// 空数组时不压缩任何文件
			if (srcFiles != null && srcFiles.length > 0) {
				Set<String> includeFilePaths = new HashSet<String>();
				for (int i = 0; i < srcFiles.length; i++) {
					includeFilePaths.add(srcFiles[i].getAbsolutePath());
				}

				// relativeFile must be an existing directory that contains the selected files,
				// since entry names start below it.
				File[] files = relativeFile.listFiles();
				for (int i = 0; i < files.length; i++) {
					if (containsPath(files[i].getAbsolutePath(), includeFilePaths)) {
						zipEntry(files[i], zipOut, "", includeFilePaths);
					}
				}
			}
			// The comment is stored in the archive's end record, written when the stream is
			// finished on close, so setting it after the entries is enough.
			zipOut.setComment(comment);
		} finally {
			if (zipOut != null) {
				try {
					zipOut.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 目录压缩
	 * @param srcDir     要压缩的目录
	 * @param targetFile 目标zip压缩文件
	 * @param comment    注释内容，如果没有则为空
	 * @throws Exception
	 */
	public static void zipDirectory(File srcDir, File targetFile, String comment) throws Exception {
		OutputStream out = null;
		try {
			out = new FileOutputStream(targetFile);
			zipDirectory(srcDir, out, comment);
			out.flush();
		} catch (Exception e) {
			// On failure the stream is closed here and the original exception is rethrown; close
			// errors are ignored.
			if (out != null) {
				try {
					out.close();
				} catch (Exception e2) {
				}
			}
			throw e;
		}
	}

	/**
	 * 目录压缩
	 * @param srcDir  要压缩的目录
	 * @param out     输出流对象
	 * @param comment 注释
	 * @throws IOException
	 */
	public static void zipDirectory(File srcDir, OutputStream out, String comment) throws IOException {
		ZipOutputStream zipOut = null;
		try {
			zipOut = new ZipOutputStream(out);
			// A null include set adds every file; names start with srcDir's own name, e.g. srcDir
			// /data/logs gives entries such as "logs/x.txt".
			zipEntry(srcDir, zipOut, "", null);
			zipOut.setComment(comment);
		} finally {
			if (zipOut != null) {
				zipOut.close();
			}
		}
	}

	/**
	 * Linear scan that is true when some selected absolute path starts with path, which holds for
	 * a selected file itself and for each directory above it.
	 */
	private static boolean containsPath(String path, Set<String> includeFilePaths) {
		for (String key : includeFilePaths) {
			if (key.indexOf(path) == 0) {
				return true;
			}
		}
		return false;
	}

	private static void zipEntry(File srcFile, ZipOutputStream zipOut, String rootPath, Set<String> includeFilePaths) throws FileNotFoundException, IOException {
		StringBuilder sb = new StringBuilder();
		// An empty rootPath marks the top level, so no leading slash is added; rootPath "b" and
		// file c.txt give "b/c.txt".
		if (rootPath != null && rootPath.length() > 0) {
			sb.append(rootPath);
			sb.append("/");
		}
		sb.append(srcFile.getName());
		String path = sb.toString();

		// Directories never get an entry of their own, so an empty directory leaves nothing in the
		// archive.
		if (srcFile.isDirectory()) {
			// A selected directory switches this branch to include-all by passing null down; the
			// change is local to this call and its subtree.
			if (includeFilePaths != null && includeFilePaths.contains(srcFile.getAbsolutePath())) {
				// 列表中的目录：压缩其下所有文件
				includeFilePaths = null;
			}
			for (File file : srcFile.listFiles()) {
				zipEntry(file, zipOut, path, includeFilePaths);
			}
		} else {
			// Unselected directories are still walked, but their files are kept only when their
			// exact absolute path was selected; an empty set admits every file.
			if (includeFilePaths != null && includeFilePaths.size() > 0) {
				if (!includeFilePaths.contains(srcFile.getAbsolutePath())) {
					return;
				}
			}

			BufferedInputStream in = null;
			boolean flag = false;
			try {
				in = new BufferedInputStream(new FileInputStream(srcFile));
				// The entry is opened only after the source file opened, so flag records whether
				// closeEntry is owed in the finally block.
				zipOut.putNextEntry(new ZipEntry(path));
				flag = true;
				int len = -1;
				byte[] buffer = new byte[BUFFER_SIZE];
				while ((len = in.read(buffer)) != -1) {
					zipOut.write(buffer, 0, len);
				}
				zipOut.flush();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
					}
				}
				if (flag) {
					zipOut.closeEntry();
				}
			}
		}
	}

	/**
	 * 安全方式删除指定文件
	 * 先重命名再删除
	 * @param file 待删除文件
	 * @return 成功与否
	 */
	public static boolean deleteFileSafely(File file) {
		if (file != null) {
			// The file is first renamed to a sibling name ending in the current millisecond count;
			// if that rename fails, tmp does not exist, delete returns false and the original
			// stays.
			String path = file.getAbsolutePath() + System.currentTimeMillis();
			File tmp = new File(path);
			file.renameTo(tmp);
			return tmp.delete();
		}
		return false;
	}

	/**
	 * 解压缩文件
	 * @param srcFile  待解压zip文件
	 * @param folder   解压缩到文件夹
	 * @param encoding 文件名编码
	 * @throws IOException
	 */
	public static void unzipFile(File srcFile, File folder, String encoding) throws IOException {
		// Canonical paths resolve ".." and symbolic links, so the check at 292 compares resolved
		// locations.
		String folderAbsPath = folder.getCanonicalPath();

		// encoding decides how stored entry names are decoded into file names.
		ZipFile zipFile = new ZipFile(srcFile, encoding);
		Enumeration<ZipEntry> e = zipFile.getEntries();
		ZipEntry entry = null;
		while (e.hasMoreElements()) {
			entry = e.nextElement();
			InputStream in = null;
			OutputStream out = null;
			try {
				File entryFile = new File(folder, entry.getName());
				String entryAbsPath = entryFile.getCanonicalPath();
				// 防止zip文件内文件路径非法向上跳路径而覆盖到其他文件存放位置
				if (!entryAbsPath.startsWith(folderAbsPath + File.separator)) {
					continue;
				}

				if (entry.isDirectory()) {
					entryFile.mkdirs();
				} else {
					File parentFile = entryFile.getParentFile();
					// A plain file standing where the parent directory must go is removed so
					// mkdirs can create the directory.
					if (parentFile.isFile()) {
						deleteFileSafely(parentFile);
					}
					if (!parentFile.isDirectory()) {
						parentFile.mkdirs();
					}
					in = new BufferedInputStream(zipFile.getInputStream(entry));
					out = new BufferedOutputStream(new FileOutputStream(entryFile));
					byte[] buffer = new byte[BUFFER_SIZE];
					int len = -1;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
					out.flush();
				}
			} catch (IOException ex) {
				zipFile.close();
				throw ex;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e2) {
					}
				}
				if (out != null) {
					try {
						out.close();
					} catch (Exception e2) {
					}
				}
			}
		}
		zipFile.close();
	}

	/**
	 * 解压缩输入流
	 * @param in     待解压的zip流
	 * @param folder 解压缩到文件夹
	 * @throws ZipException
	 * @throws IOException
	 */
	public static void unzipFile(InputStream in, File folder) throws ZipException, IOException {
		String folderAbsPath = folder.getCanonicalPath();

		// zipIn is never closed here, so the caller keeps ownership of in; entry names use
		// ZipInputStream's default UTF-8 decoding.
		ZipInputStream zipIn = new ZipInputStream(in);
		java.util.zip.ZipEntry entry = null;
		while ((entry = zipIn.getNextEntry()) != null) {
			OutputStream out = null;
			try {
				File entryFile = new File(folder, entry.getName());
				String entryAbsPath = entryFile.getCanonicalPath();
				// 防止zip文件内文件路径非法向上跳路径而覆盖到其他文件存放位置
				if (!entryAbsPath.startsWith(folderAbsPath + File.separator)) {
					continue;
				}

				if (entry.isDirectory()) {
					entryFile.mkdirs();
				} else {
					File parentFile = entryFile.getParentFile();
					if (!parentFile.isDirectory()) {
						parentFile.mkdirs();
					}
					out = new BufferedOutputStream(new FileOutputStream(entryFile));
					byte[] buffer = new byte[BUFFER_SIZE];
					int len = -1;
					// read returns -1 at the end of the current entry, and getNextEntry then
					// advances to the next one.
					while ((len = zipIn.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
					out.flush();
				}
			} finally {
				if (out != null) {
					// Unlike the other streams here, a close failure propagates and stops
					// extraction.
					out.close();
				}
			}
		}
	}

}
