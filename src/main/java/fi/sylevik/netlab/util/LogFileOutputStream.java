package fi.sylevik.netlab.util;

import fi.sylevik.netlab.net.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Sends writes to a current log file.
 * 
 */
public class LogFileOutputStream extends OutputStream {
	/**
	 * The previously written filed, one plus the file to currently write.
	 * An array of file names is used to add the possibility of old log lines.
	 */
	private File[] files;
	/**
	 * The index of the file to write to.
	 */
	private int cur_file;
	/**
	 * The directory to write the files.
	 */
	private File dir;
	/**
	 * The maximum size in each file before the file must change.
	 */
	private long max_size;
	/**
	 * The current size in the current file.
	 */
	private long cur_size;
	/**
	 * The prefix for each log file.
	 */
	private String name_prefix;
	/**
	 * The extension for each log file.
	 */
	private String name_ext;
	/**
	 * Whether alignment to new line should be enforced.
	 */
	private boolean align_newline;
	/** Sets whether to keep the logs from the boot time. */
	private boolean keep_boot;
	/** Whether boot time log has been written. */
	private boolean boot_written;
	/**
	 * The output stream to use to write when {@link #cur_size} is acceptable.
	 */
	private FileOutputStream fout;

	/**
	 * Creates a new LogFileOutputStream object.
	 * 
	 * @param prefix A common prefix to all log files. Current date and time are
	 * 		appended to the prefix.
	 * @param extension The common extension to all log file names. The dot
	 * 		separator is not attached to the name; if the extension should
	 * 		start with a dot, it must be given with the dot.
	 * @param output_dir The output directory for the log files, or
	 * 		<code>null</code> to write to the current directory.
	 * @param n_logs The maximum number of log files. When the logs roll over,
	 * 		the oldest file will be deleted to make place for the new one.
	 * @param max_size The maximum size of each log file before a new one is
	 * 		started. If the file is aligned to newlines, then the size may be
	 * 		bigger depending on the size of the last line.
	 * @param bootLog Whether to save the log for the boot. If this is
	 * 		<code>true</code>, the evacuated files will be called
	 * 		<code>"boot-original_name"</code>.
	 * @param align Whether the moving of the logs should happen after a newline
	 * 		has been written, thus aligning the log files to newlines. Use this
	 * 		only with logs.
	 * @exception Exception On any error.
	 */
	public LogFileOutputStream(String prefix, String extension,
			File output_dir, int n_logs, long max_size, boolean bootLog,
			boolean align) throws Exception {
		// A null prefix or extension is treated as empty.
		if (prefix == null) {
			prefix = "";
		}
		if (extension == null) {
			extension = "";
		}
		if (n_logs <= 0) {
			throw new Exception("File count cannot be <= 0.");
		}
		if (max_size <= 0) {
			throw new Exception("File size cannot be <= 0.");
		}

		keep_boot = bootLog;
		boot_written = false;
		dir = output_dir;
		files = new File[n_logs];
		cur_file = 0;
		name_prefix = prefix;
		name_ext = extension;
		this.max_size = max_size;
		align_newline = align;
		// setupNextStream advances cur_file before opening, so the first file goes in slot 1, or
		// slot 0 when n_logs is 1.
		setupNextStream();
	}

	/**
	 * Writes a byte to the output stream. The transfer will occur to the next
	 * file if the size exceeds.
	 * 
	 * @param b The byte to write.
	 * @exception IOException On any error.
	 */
	@Override
	public void write(int b) throws IOException {
		// Rotation happens only once cur_size exceeds max_size, so every file holds at least
		// max_size + 1 bytes. With alignment the file changes after the newline that ends the
		// line, so the new file starts with the next line.
		if (cur_size > max_size && !align_newline) {
			setupNextStream();
			cur_size = 0;
		}
		fout.write(b);
		++cur_size;
		if (cur_size > max_size && align_newline && b == '\n') {
			setupNextStream();
			cur_size = 0;
		}
	}

	/**
	 * Writes several bytes to the file. The actual writing is done at once,
	 * without that regard to the {@link #max_size}, and thus the writing may
	 * overflow the maximum size.
	 * 
	 * @param buffer The buffer of bytes to copy.
	 * @exception IOException On any error.
	 * @see #write(int buffer)
	 */
	@Override
	public void write(byte[] buffer) throws IOException {
		write(buffer, 0, buffer.length);
	}

	/**
	 * Writes several bytes to the file. The actual writing is done at once,
	 * without that regard to the {@link #max_size}, and thus the writing may
	 * overflow the maximum size.
	 * 
	 * @param buffer The buffer of bytes to copy.
	 * @param start The start index to read from.
	 * @param length The number of bytes to consume.
	 * @exception IOException On any error.
	 * @see #write(int buffer)
	 */
	@Override
	public void write(byte[] buffer, int start, int length) throws IOException {
		// Bulk writes check the size only before writing and ignore alignment. The whole buffer
		// goes to one file even if that overshoots.
		if (cur_size > max_size) {
			setupNextStream();
			cur_size = 0;
		}
		fout.write(buffer, start, length);
		cur_size += length;
	}

	/**
	 * Closes the underlying file output stream.
	 * 
	 * @exception IOException On any error.
	 */
	@Override
	public void close() throws IOException {
		if (fout != null) {
			fout.flush();
			fout.close();
			// Nulling the stream makes a second close a no-op.
			fout = null;
		}
	}

	/**
	 * Creates a new log file if necessary and opens it for writing.
	 * 
	 * @exception IOException On any error.
	 */
	private void setupNextStream() throws IOException {
		if (fout != null) {
			fout.flush();
			fout.close();
		}
		// At the first rotation, the file just closed is renamed "boot-..." and its slot cleared,
		// so the ring never deletes it. This happens at most once.
		if (!boot_written && keep_boot && files[cur_file] != null) {
			File destination = new File(dir, "boot-" + files[cur_file].getName());
			if (!files[cur_file].renameTo(destination)) {
				Util.log_error("Failed to move file '" + 
						files[cur_file].getAbsolutePath() + "' to '" + 
						destination.getAbsolutePath() + "'.", this);
			}
			files[cur_file] = null;
			boot_written = true;
		}
		++cur_file;
		if (cur_file >= files.length) {
			cur_file = 0;
		}

		// The slot being reused holds the oldest file, so at most n_logs rotated files remain. A
		// failed delete is only logged.
		if (files[cur_file] != null && files[cur_file].exists()) {
			if (!files[cur_file].delete()) {
				Util.log_error("Failed to delete file '" + 
						files[cur_file].getAbsolutePath() + "'.", this);
			}
		}

		int c = 0;

		// Timestamps have one-second resolution, so names are suffixed "-1", "-2" until unused, as
		// in prefix + yyMMdd-HHmmss + "-1" + extension.
		do {
			String timestamp =
				(new SimpleDateFormat("yyMMdd-HHmmss")).format(new Date());
			files[cur_file] =
				new File(dir, name_prefix + timestamp + (c > 0 ? "-" + c : "")
				+ name_ext);
			++c;
		} while (files[cur_file].exists());

		// The name was checked not to exist, so this creates a new file rather than overwriting
		// one.
		fout = new FileOutputStream(files[cur_file]);
	}
}
