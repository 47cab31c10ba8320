package com.seldevia.cis.shared.util;

import com.seldevia.cis.shared.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;

/**
 * Utils for operations on files, using Java File or streams.
 * 
 */
public class FileUtil
{
	/**
	 * Both separators are read once at class load, so later changes to these system properties are
	 * not seen here.
	 */
	public static final String LINE_SEPARATOR_SYSTEM_PROPERTY = "line.separator";
	public static final String LINE_SEPARATOR = System.getProperty(LINE_SEPARATOR_SYSTEM_PROPERTY);
	public static final String FILE_SEPARATOR_SYSTEM_PROPERTY = "file.separator";
	public static final String FILE_SEPARATOR = System.getProperty(FILE_SEPARATOR_SYSTEM_PROPERTY);

	/**
	 * Unicode special UTF-8 chractere added by Microsoft Notepad when saving a text file into UTF-8. This character must
	 * be ignored when loading text file for internal processing.
	 */
	public static final char UTF8_BOM_CHAR = (char) 65279;

	/**
	 * Default charset used for reading and writing text files.
	 */
	private static final String TEST_FILE_ENCODING = "utf-8";

	/**
	 * Buffer size for reading and writing file.
	 */
	private static final int BUFFER_SIZE = 2000;

	/**
	 * Copies a file
	 * 
	 * @param sourceFile the source file to be copied
	 * @param targetFile the file target
	 * @throws IOException if a file error occurs
	 */
	public static void copyFile(File sourceFile, File targetFile) throws IOException
	{
		// Channels start as null so the finally block closes only those actually opened; if
		// opening the target fails, the source is still closed.
		FileChannel sourceChannel = null;
		FileChannel targetChannel = null;
		try
		{
			sourceChannel = new FileInputStream(sourceFile).getChannel();
			targetChannel = new FileOutputStream(targetFile).getChannel();
			// Opening the target with FileOutputStream truncates any existing file before the
			// copy.
			sourceChannel.transferTo(0, sourceChannel.size(), targetChannel);
		}
		finally
		{
			// The nested finally closes the target channel even when closing the source channel
			// throws.
			try
			{
				if (sourceChannel != null)
				{
					sourceChannel.close();
				}
			}
			finally
			{
				if (targetChannel != null)
				{
					targetChannel.close();
				}
			}
		}
	}

	/**
	 * Reads a UTF8 text file to a String. This Microsoft Notepad specific character is removed if contained in the
	 * file. Such character is inserted when saving a text file in UTF8.
	 * 
	 * @param textFile the text file to read
	 * @throws IOException if a file error occurs
	 */
	public static String readText(File textFile) throws IOException
	{
		// Always decodes as UTF-8, whatever the platform default encoding.
		final Reader reader = new InputStreamReader(new FileInputStream(textFile), FileUtil.TEST_FILE_ENCODING);
		String contentString;
		try
		{
			final StringBuilder content = new StringBuilder(BUFFER_SIZE);
			final char[] buffer = new char[BUFFER_SIZE];
			int count = reader.read(buffer);
			while (count != -1)
			{
				content.append(buffer, 0, count);
				count = reader.read(buffer);
			}
			contentString = content.toString();
		}
		finally
		{
			// The reader is closed before the BOM is stripped, so a stripping failure cannot leave
			// the file open.
			reader.close();
		}
		// Ignore unicode specific character added by Windows Notepad when editing file in UTF-8
		return removeMicrosoftNotepadUTF8Char(contentString);
	}

	/**
	 * Reads a binary file to a byte array.
	 * 
	 * @param binaryFile the binary file to read
	 * @throws IOException if a file error occurs
	 */
	public static byte[] readBinary(final File binaryFile) throws IOException
	{
		// The initial capacity only saves reallocations for small files; larger content grows the
		// array as needed.
		byte[] contentBuffer = new byte[10000];
		final InputStream is = new FileInputStream(binaryFile);
		try
		{
			final byte[] buffer = new byte[BUFFER_SIZE];
			int contentSize = 0;
			int count = is.read(buffer);
			while (count != -1)
			{
				// Resize the content array if necessary
				if (contentSize + count > contentBuffer.length)
				{
					// Grows to 1.5 times the needed size, e.g. 9000 stored plus 2000 read gives a
					// 16500-byte array.
					final byte[] resizedBuffer = new byte[(int) ((contentSize + count) * 1.5f)];
					System.arraycopy(contentBuffer, 0, resizedBuffer, 0, contentSize);
					contentBuffer = resizedBuffer;
				}
				System.arraycopy(buffer, 0, contentBuffer, contentSize, count);
				contentSize += count;
				count = is.read(buffer);
			}
			// Final resize of the content array
			if (contentSize < contentBuffer.length)
			{
				final byte[] rightSizeBuffer = new byte[contentSize];
				System.arraycopy(contentBuffer, 0, rightSizeBuffer, 0, contentSize);
				contentBuffer = rightSizeBuffer;
			}
		}
		finally
		{
			is.close();
		}
		return contentBuffer;
	}

	/**
	 * Writes the content of the given input stream into the given file.
	 * 
	 * @param targetFile the file to write to
	 * @param inputStream the input stream containing the data to write
	 * @return the length of the file written, can be more than an int can hold.
	 * @throws IOException if a file error occurs
	 */
	public static long writeBinary(final File targetFile, final InputStream inputStream) throws IOException
	{
		final OutputStream outputStream = new FileOutputStream(targetFile);
		try
		{
			final byte[] buffer = new byte[BUFFER_SIZE];
			long writeCount = 0;
			int nb;
			while ((nb = inputStream.read(buffer, 0, buffer.length)) != -1)
			{
				outputStream.write(buffer, 0, nb);
				writeCount += nb;
			}
			outputStream.flush();
			return writeCount;
		}
		finally
		{
			outputStream.close();
		}
	}

	/**
	 * Writes a text file to a target file.
	 * 
	 * @param targetFile the file to write to
	 * @param textContent the file content to write
	 * @throws IOException if a file error occurs
	 */
	public static void writeFile(File targetFile, String textContent) throws IOException
	{
		writeFile(targetFile, textContent, TEST_FILE_ENCODING);
	}

	/**
	 * Writes a file with given encoding.
	 * 
	 * @param targetFile the file to write to
	 * @param textContent the file content to write
	 * @throws IOException if a file error occurs
	 */
	public static void writeFile(File targetFile, String textContent, String encoding) throws IOException
	{
		writeFile(targetFile, textContent, encoding, false);
	}

	/**
	 * Writes a file with given encoding, appending to it if requested.
	 * 
	 * @param targetFile the file to write to
	 * @param textContent the file content to write
	 * @throws IOException if a file error occurs
	 */
	public static void writeFile(File targetFile, String textContent, String encoding, boolean append)
			throws IOException
	{
		// The file is created or truncated even for empty content unless append is true.
		final Writer writer = new OutputStreamWriter(new FileOutputStream(targetFile, append), encoding);
		try
		{
			writer.write(textContent);
		}
		finally
		{
			writer.close();
		}
	}

	/**
	 * Writes a file with given content and encoding, appending to it if requested. The buffer position is restored
	 * afterwards.
	 * 
	 * @param targetFile the file to write to
	 * @param textContent the file content to write
	 * @throws IOException if a file error occurs
	 */
	public static void writeFile(File targetFile, CharBuffer textContent, String encoding, boolean append)
			throws IOException
	{
		// The position is saved so the caller sees the buffer unchanged afterwards, even if
		// writing fails.
		final int initialPosition = textContent.position();
		final Writer writer = new OutputStreamWriter(new FileOutputStream(targetFile, append), encoding);
		try
		{
			final char[] buffer = new char[BUFFER_SIZE];
			int count = Math.min(buffer.length, textContent.remaining());
			// Each pass copies at most one buffer of chars; with nothing remaining nothing is
			// written.
			while (count != 0)
			{
				textContent.get(buffer, 0, count);
				writer.write(buffer, 0, count);
				count = Math.min(buffer.length, textContent.remaining());
			}
		}
		finally
		{
			textContent.position(initialPosition);
			writer.close();
		}
	}

	/**
	 * Writes the content of the given reader to a file, with the platform default encoding. The reader is closed.
	 * 
	 * @param targetFile the file to write to
	 * @param reader the reader providing the file content to write
	 * @throws IOException if a file error occurs
	 */
	public static void writeFile(File targetFile, Reader reader) throws IOException
	{
		// The outer finally closes the reader even when the target file cannot be opened.
		try
		{
			// FileWriter uses the platform default encoding, unlike the other text writers here.
			final FileWriter writer = new FileWriter(targetFile);
			try
			{
				final char[] buffer = new char[BUFFER_SIZE];
				int read = reader.read(buffer);
				// The loop stops on end of stream as well as on a read of zero chars.
				while (read > 0)
				{
					writer.write(buffer, 0, read);
					read = reader.read(buffer);
				}
			}
			finally
			{
				writer.close();
			}
		}
		finally
		{
			reader.close();
		}
	}

	/**
	 * Returns the filename without extension.
	 * 
	 * @param fileName the file name to get non extension part
	 */
	public static String getNameWithoutExtension(String fileName)
	{
		// Only the last dot counts: "archive.tar.gz" gives "archive.tar", and ".profile" gives an
		// empty name.
		final int extIndex = fileName.lastIndexOf('.');
		return extIndex == -1 ? fileName : fileName.substring(0, extIndex);
	}

	/**
	 * Returns the file extension or null if none. Extension is everything after the last dot of file name.
	 * 
	 * @param fileName the file name to return the extension
	 */
	public static String getExtension(String fileName)
	{
		// "archive.tar.gz" gives "gz"; a name ending with a dot gives an empty extension, not
		// null.
		final int extIndex = fileName.lastIndexOf('.');
		return extIndex == -1 ? null : fileName.substring(extIndex + 1);
	}

	/**
	 * Returns an inputstream from a filename that can be relative or absolute. If the filename is absolute and exists
	 * it is loaded from the filesystem. Otherwise it is loaded from the classpath.
	 * 
	 * @param filePath the filename, absolute or relatif
	 * @return the stream from the file
	 * @throws FileNotFoundException if no file was found
	 */
	public static InputStream getStreamFromClasspath(String filePath) throws FileNotFoundException
	{
		File file = new File(filePath);
		// A relative path, or an absolute path that does not exist, falls back to a class loader
		// lookup.
		if (file.isAbsolute() && file.exists())
		{
			return new FileInputStream(file);
		}
		else
		{
			InputStream fileStream = FileUtil.class.getClassLoader().getResourceAsStream(filePath);
			if (fileStream == null)
			{
				Logger.logWarn(FileUtil.class, "File not found in classpath: " + filePath);
				throw new FileNotFoundException("Cannot find " + filePath + " in the classpath");
			}
			return fileStream;
		}
	}

	/**
	 * Returns an file from a filename that can be relative or absolute. If the filename is absolute and exists it is
	 * loaded from the filesystem. Otherwise it is loaded from the classpath.
	 * 
	 * @param filePath the filename, absolute or relatif
	 * @return the file
	 * @throws FileNotFoundException if no file was found
	 */
	public static File getFileFromClasspath(String filePath) throws FileNotFoundException
	{
		File file = new File(filePath);
		if (file.isAbsolute() && file.exists())
		{
			return file;
		}
		else
		{
			// Unlike the stream variant, no warning is logged when the resource is missing.
			final URL fileUrl = FileUtil.class.getClassLoader().getResource(filePath);
			if (fileUrl == null)
			{
				throw new FileNotFoundException("Cannot find " + filePath + " in the classpath");
			}
			else
			{
				try
				{
					file = new File(fileUrl.toURI());
				}
				catch (URISyntaxException e)
				{
					final FileNotFoundException fnfe = new FileNotFoundException("Cannot find " + filePath
							+ " in the classpath");
					fnfe.initCause(e);
					throw fnfe;
				}
				catch (IllegalArgumentException e)
				{
					final FileNotFoundException fnfe = new FileNotFoundException("Cannot find " + filePath
							+ " in the classpath");
					fnfe.initCause(e);
					throw fnfe;
				}
			}
		}
		return file;
	}

	/**
	 * Removes the unicode specific Microsoft Notepad UTF-8 BOM character if found at the beginning of the given string.
	 */
	private static String removeMicrosoftNotepadUTF8Char(final String string)
	{
		String result = string;
		// Only one BOM at the very start is removed; later U+FEFF characters stay.
		if (string.length() != 0 && string.charAt(0) == UTF8_BOM_CHAR)
		{
			result = string.substring(1);
		}
		return result;
	}
}
