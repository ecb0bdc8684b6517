/*
 * Copies everything written to System.out or System.err into memory while still passing it to the
 * original stream. Attach swaps in a PrintStream over a tee of both streams. Detach restores the
 * saved stream and returns the captured text. A second Attach while capturing is ignored, and
 * Detach without Attach returns "".
 */
package com.jalnolix.stylevision.pdfform;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

/**
 * Class to capture output in the console
 *
 */
public class OutputConsoleCapture
{
	/**
	 * compound class: puts all output to several output streams
	 *
	 */
	private static class OutputStreamContainer extends OutputStream
	{
		/**
		 * Each byte goes to every stream in list order: the console first, then the buffer.
		 */
		private List<OutputStream> m_streams;
		
		public OutputStreamContainer (List<OutputStream> streams)
		{
			m_streams = streams;
		}
		
		public void write (int b) throws IOException
		{
			for (OutputStream stream : m_streams)
				stream.write (b);
		}
		
		public void flush() throws IOException
		{
			for (OutputStream stream : m_streams)
				stream.flush();
		}
		
		public void close() throws IOException
		{
			// Closing the tee also closes the original console stream.
			for (OutputStream stream : m_streams)
				stream.close();
		}
	}
	
	private ByteArrayOutputStream	m_boStream	= null;
	private PrintStream				m_prevStream = null;
	private boolean					m_isCapturing = false;
	private boolean					m_isErrOut = false;
	
	public void Attach(boolean isErrOut)
	{
		if(m_isCapturing)
			return;

		m_isErrOut		= isErrOut;
		m_isCapturing	= true;

		m_prevStream = m_isErrOut ? System.err : System.out;
		m_boStream = new ByteArrayOutputStream();
		OutputStreamContainer bos = new OutputStreamContainer (Arrays.asList (m_prevStream, m_boStream));
		
		if(m_isErrOut)
			System.setErr(new PrintStream (bos));
		else
			System.setOut(new PrintStream (bos));
	}

	public String Detach()
	{
		if(!m_isCapturing)
			return "";

		if(m_isErrOut)
			System.setErr(m_prevStream);
		else
			System.setOut(m_prevStream);

		m_prevStream = null;
		
		// Decoded with the platform's default charset.
		String sStream = m_boStream.toString();
		m_boStream = null;
		
		m_isCapturing	= false;
		
		return sStream;
	}
}
