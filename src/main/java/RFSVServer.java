/*
 * Runs file-system requests against a remote RFSV server over a SessionLayer, one request and
 * reply at a time. Each operation fills the shared commandFrame with a fresh 16-bit operation id
 * and sends it. It then blocks in waitForFrame until dataFrameReceived, called from the session
 * layer, has assembled a complete reply in the shared replyFrame. Replies must carry the REPLY
 * reason code, the matching id and a zero status before their payload is read. The cd, up, drives,
 * list, get, put and exists operations synchronize on this, and wait releases that lock so the
 * receiver can signal.
 */
import java.io.IOException;
import java.util.Vector;

public class RFSVServer implements FileSystem
{
	/**
	 * Reused for every outgoing request, so it may only be filled and sent while the lock on this
	 * is held.
	 */
	private RFSVFrame 	commandFrame = new RFSVFrame();
	/**
	 * Reused for every reply: dataFrameReceived appends fragments into it, and the next reply
	 * overwrites the frame that waitForFrame returned, so callers read it before sending again.
	 */
	private RFSVFrame 	replyFrame = new RFSVFrame();
	/**
	 * Set by dataFrameReceived when a reply completes and cleared by waitForFrame before it waits;
	 * both access it under the lock on this.
	 */
	private boolean 	received = false;
	private Vector		receivedFrames = new Vector();
	/**
	 * Bytes of the current reply assembled so far; reset to zero when a reply completes or a
	 * fragment is rejected.
	 */
	private int			frameLength = 0;
	private SessionLayer sessionLayer = null;
	private String 		currentDir = null;
	/**
	 * Reply timeout in milliseconds, applied to each waitForFrame call.
	 */
	private int 		rfsvTimeout = 10000;
	/**
	 * Optional; get and put report progress only when it is non-null.
	 */
	private ProgressIndicator progress = null;

	public RFSVServer( SessionLayer sessionLayer )
	{
		this.sessionLayer = sessionLayer;
		
		// Registers with the session layer so that incoming data frames reach dataFrameReceived.
		sessionLayer.setRFSVServer( this );
	}
	
	public void setProgressIndicator( ProgressIndicator progressIndicator )
	{
		this.progress = progressIndicator;
	}
	

	private int operationId = 0;
	/**
	 * Returns the id after the last one stored, wrapping within 16 bits, so 0xffff is followed by
	 * 0. Callers store the result back in operationId themselves.
	 */
	private int nextOperationId()
	{
		return ( operationId + 1) & 0xffff;
	}


	private boolean connection = false;
	public void connected()
	{
		connection = true;
	}
	
	public boolean isConnected()
	{
		return connection;
	}
	
	public void disconnect()
	{
		connection = false;	
	}

	/**
	 * Appends one incoming fragment, minus its 3-byte header, to replyFrame, and wakes the waiter
	 * once a DATA_COMPLETE frame arrives. Example: a 300-byte partial frame adds 297 bytes, then a
	 * 50-byte complete frame adds 47, giving a 344-byte reply.
	 */
	public void dataFrameReceived( NCPFrame data )
	{
		// TODO ensure received data is for us.
		
		int fragmentLength = data.getLength() - 3;
		
		// Rejects a negative length, one larger than the fragment holds, or one that would
		// overflow replyFrame; the partial reply is dropped by resetting frameLength and nothing
		// is signalled.
		if ( fragmentLength < 0 || fragmentLength > data.data.length - 3
			|| frameLength + fragmentLength > replyFrame.data.length )
		{
			frameLength = 0;
			return;
		}
		
		System.arraycopy( data.data, 3, replyFrame.data, frameLength, fragmentLength );
		
		frameLength += fragmentLength;
		
		// The length is kept current after each fragment, so a finished reply's length is the sum
		// of its fragments.
		replyFrame.setLength( frameLength );
		
		if ( data.type() == NCPFrame.DATA_COMPLETE )
		{
			
			// Synchronized so that setting received and calling notifyAll happen on the same
			// monitor that waitForFrame waits on.
			synchronized ( this )
			{
				frameLength = 0;
				received = true;
				notifyAll();
			}
		}		
	}
	
	/**
	 * Blocks up to rfsvTimeout milliseconds for the next complete reply and returns the shared
	 * replyFrame. Because the flag is cleared before waiting, only a reply completing during this
	 * wait counts; otherwise an IOException is thrown. An interrupt surfaces as
	 * InterruptedException for the caller to handle.
	 */
	public RFSVFrame waitForFrame() throws IOException, InterruptedException
	{
		synchronized ( this )
		{
			received = false;
			wait( rfsvTimeout );
			
			if ( ! received )
			{
				throw new IOException( "failed to receive a reply, within " + rfsvTimeout + " millis" );
			}
			else
				return replyFrame;
		}
	}
	
	/**
	 * Splits frames longer than 297 bytes into chunks of at most 297 bytes, sending every chunk
	 * but the last as partial. Example: a 700-byte frame goes out as partial 0–296, partial
	 * 297–593, then complete 594–699 (106 bytes). A frame of 297 bytes or fewer, even an empty
	 * one, is sent as a single complete frame.
	 */
	public void send( RFSVFrame frame ) throws IOException
	{
		if ( frame.getLength() > 297 )
		{
			int pos = 0;
			int size = 0;
			while ( pos < frame.getLength() )
			{
				size = Math.min( 297, frame.getLength() - pos );
				
				if ( ( pos + size ) >= frame.getLength() )
					sessionLayer.sendCompleteDataFrame( frame.data, pos, size );
				else
					sessionLayer.sendPartialDataFrame( frame.data, pos, size );
					
				pos += size;
			}
		}
		else
			sessionLayer.sendCompleteDataFrame( frame.data, 0, frame.getLength() );	
	}

	/**
	 * Ask for the current session path and return it
	 */
	public String cd() throws IOException
	{
		synchronized ( this )
		{
			DebugLog.println( "RFSVServer.cd()" );
			
			int operationId = nextOperationId();
			this.operationId = operationId;
			
			commandFrame.sessionPath( operationId );

			send( commandFrame );

			try
			{
				RFSVFrame reply = waitForFrame();

				int frameType = reply.getReasonCode();
				
				if ( frameType != RFSVFrame.REPLY )
					throw new IOException( "RFSVServer.cd did not receive a reply " + frameType );
					
				// Guards against a stale reply to an earlier request being taken as the answer to
				// this one.
				if ( reply.getOperationId() != operationId )
					throw new IOException( "received reply with wrong opCode" );
				
				int status = reply.getReplyStatusCode();
				if ( status == 0 )
				{
					// Caches the path so that up can derive the parent from it.
					currentDir = reply.readSessionPath();
				}
				else
				{
					throw new IOException( "failed" + ErrorCodes.errorCode( ( byte ) reply.getReplyStatusCode() ) );
				}
			}
			catch ( InterruptedException e )
			{
				// An interrupted wait is reported as an IOException with the message "user", as
				// the other operations do.
				throw new IOException( "user" );
			}
			
			return currentDir;
		}
	}
	
	/**
	 * Send a change directory ( cd ) command and return path to new directory
	 */
	public String cd( String dir ) throws IOException
	{
		synchronized ( this )
		{
			int operationId = nextOperationId();
			this.operationId = operationId;

			if ( DebugLog.DEBUG )
				DebugLog.println( "RFSVServer.cd( " + dir + " )" );

			commandFrame.setSessionPath( dir, operationId );

			send( commandFrame );

			try
			{
				RFSVFrame reply = waitForFrame();

				int frameType = reply.getReasonCode();
				
				if ( frameType != RFSVFrame.REPLY )
					throw new IOException( "RFSVServer.cd( " + dir + " ) did not receive a reply " + frameType );
					
				if ( reply.getOperationId() != operationId )
					throw new IOException( "received reply with wrong opCode" );
				
				int status = reply.getReplyStatusCode();
				// A non-zero status aborts before the path is re-read, leaving currentDir
				// unchanged.
				if ( status != 0 )
				{
					throw new IOException( "failed" + ErrorCodes.errorCode( ( byte ) reply.getReplyStatusCode() ) );
				}
			}
			catch ( InterruptedException e )
			{
				throw new IOException( "user" );
			}
			
			// needed to get real path
			return cd();
		}
	}

	public String up() throws IOException
	{
		synchronized ( this )
		{
			// Requires cd() to have run, since currentDir starts null. Example: "C:\Docs\Letters\"
			// has backslashes at 15 and 7, so it changes to "C:\Docs\". With fewer than two
			// backslashes, as in "C:\", it only re-reads the current path.
			int index = currentDir.lastIndexOf( '\\' );

			if ( index != -1 )
			{
				index = currentDir.lastIndexOf( '\\', index - 1 );
				
				if ( index != -1 )
				{
					String dir = currentDir.substring( 0, index + 1 );
					
					return cd( dir );
				}
			}
			
			return cd();
		}
	}

	public DriveInformation[] drives() throws IOException
	{
		synchronized ( this )
		{
			// Both arrays are indexed by position in the drive status bytes, which must number at
			// most 26.
			boolean[] drives = new boolean[ 26 ]; // TODO fix magic number
			DriveInformation[] driveInfo = new DriveInformation[ 26 ];

			int operationId = nextOperationId();
			this.operationId = operationId;

			commandFrame.getDriveList( operationId );

			send( commandFrame );

			try
			{
				RFSVFrame reply = waitForFrame();
				
				if ( reply.getReasonCode() != RFSVFrame.REPLY )
					throw new IOException( "drives() did not receive a reply" );
					
				if ( reply.getOperationId() != operationId )
					throw new IOException( "drives()  received reply with wrong opCode" );
				
				if ( reply.getReplyStatusCode() != 0 )
				{
					throw new IOException( "drives()  failed" + ErrorCodes.errorCode( ( byte ) reply.getReplyStatusCode() ) );
				}
				
				byte[] driveStatusBytes = reply.getDriveStatusBytes();

				for ( int j = 0; j < driveStatusBytes.length; j++ )
				{
					if ( driveStatusBytes[ j ] != 0 ) // If not 0, drive exists
						drives[ j ] = true;
				}

				/*
				 * loop through looking for drives and send out commands for
				 * info
				 */
				for ( int i = 0; i < drives.length; i++ )
				{
					if ( drives[ i ] )
					{
						operationId = nextOperationId();
						this.operationId = operationId;
	
						commandFrame.getVolumeInformation( i, operationId );
						
						send( commandFrame );
											
						RFSVFrame readVolumeFrame = waitForFrame();
						
						if ( readVolumeFrame.getReasonCode() != RFSVFrame.REPLY )
							throw new IOException( "drives() did not receive a reply" );
							
						if ( readVolumeFrame.getOperationId() != operationId )
							throw new IOException( "drives() received reply with wrong opCode" );
						
						int status = readVolumeFrame.getReplyStatusCode();
						// A failed volume query leaves that entry null instead of throwing. The
						// result therefore always has 26 entries, and any of them may be null:
						// drives that are absent or that failed the query.
						if ( status == 0 )
						{
							driveInfo[ i ] = readVolumeFrame.readVolumeInformation();
						}
					}
					else
						driveInfo[ i ] = null;
				}
				
				return driveInfo; 
			}
			catch ( InterruptedException e )
			{
				throw new IOException( "user" );			
			}
		}
	}

	/**
	 * Close a handle on the Psion
	 */
	private void closeHandle( int handle ) throws IOException
	{
		// Called only from list, get and put while they hold the lock on this, which keeps
		// commandFrame and the reply exchange exclusive.
		int operationId = nextOperationId();
		this.operationId = operationId;

		commandFrame.closeHandle( handle, operationId );
		send( commandFrame );
		try
		{
			// The previous id uses the same 16-bit wrap: for a close with id 0, a leftover reply
			// with id 0xffff is skipped and the next reply is read.
			RFSVFrame reply = waitForFrame();

			// the reply to a cancelled read or write comes before the one to the close
			if ( reply.getOperationId() == ( ( operationId - 1 ) & 0xffff ) )
				reply = waitForFrame();
		
			if ( reply.getReasonCode() != RFSVFrame.REPLY )
				throw new IOException( "did not receive a reply" );
				
			if ( reply.getOperationId() != operationId )
				throw new IOException( "received reply with wrong opCode" );
			
			int status = reply.getReplyStatusCode();
			if ( status != 0 )
			{
				throw new IOException( "failed" + ErrorCodes.errorCode( ( byte ) reply.getReplyStatusCode() ) );
			}
		}
		catch ( InterruptedException e )
		{
			throw new IOException( "user" );
		}
	}

	public FileInformation[] list() throws IOException
	{
		// Uses the wildcard pattern "*", so every entry is returned.
		return list( "*" );
	}

	public FileInformation[] list( String name ) throws IOException
	{
		synchronized ( this )
		{
			int operationId = nextOperationId();
			this.operationId = operationId;

			if ( DebugLog.DEBUG )
				DebugLog.println( "RFSVServer.list( " + name + " )" );

			commandFrame.openDir( 268435639, name, operationId );

			send( commandFrame );

			try
			{
				RFSVFrame reply = waitForFrame();

				int frameType = reply.getReasonCode();
				
				if ( frameType != RFSVFrame.REPLY )
					throw new IOException( "RFSVServer.list( " + name + " ) did not receive a reply " + frameType );
					
				if ( reply.getOperationId() != operationId )
					throw new IOException( "received reply with wrong opCode" );
				
				int status = reply.getReplyStatusCode();
				if ( status != 0 )
				{
					// Unlike most operations here, an open failure reports the raw status number.
					throw new IOException( "failed " + reply.getReplyStatusCode() );
				}
				
				int handle = reply.readOpenDirHandle();

				// read directory structure
				Vector list = new Vector();

				boolean done = false;
				try
				{
					// Reads batches until the server answers with any non-zero status. That
					// status, error or not, ends the listing without throwing and keeps the
					// entries gathered so far.
					while ( ! done )
					{
						operationId = nextOperationId();
						this.operationId = operationId;

						commandFrame.readDir( handle, operationId );
						
						send( commandFrame );

						RFSVFrame readDirReply = waitForFrame();
						if ( readDirReply.getReasonCode() != RFSVFrame.REPLY )
							throw new IOException( "did not receive a reply" );
							
						if ( readDirReply.getOperationId() != operationId )
							throw new IOException( "received reply with wrong opCode" );
						
						int dirStatus = readDirReply.getReplyStatusCode();
						
						if ( dirStatus == 0 )
						{
							FileInformation[] fileInfo = readDirReply.readReadDir();
							for ( int i = 0; i < fileInfo.length; i++ )
							{
								list.addElement( fileInfo[ i ] );
							}
						}
						else
							done = true;
					}
				}
				finally
				{
					// the directory handle is closed on the Psion, even after a failed read
					closeHandle( handle );
				}
				
				// An empty listing yields a zero-length array.
				FileInformation[] fileInfo = new FileInformation[ list.size() ];
				list.copyInto( fileInfo );
				
				return fileInfo;
			}
			catch ( InterruptedException e )
			{
				throw new IOException( "user" );
			}
		}
	}

	public byte[] get( String fileName ) throws IOException
	{
		synchronized ( this )
		{
			FileInformation[] info = list( fileName );
			
			// Throws unless exactly one entry matches, so no match throws too; the listed size
			// decides how many bytes are read.
			if ( info.length != 1 )
				throw new IOException( "more than one file" );
				
			return get( fileName, info[ 0 ].getSize() );
		}
	}
	
	public byte[] get( String fileName, int size ) throws IOException
	{
		synchronized ( this )
		{	
			int operationId = nextOperationId();
			this.operationId = operationId;
	
			commandFrame.openFile( fileName, 0, operationId );
	
			send( commandFrame );
	
			int handle = -1;
			boolean interrupted = false;
			// Keeps waiting for the open reply even after an interrupt, so that a granted handle
			// is known. The interrupt is then thrown as "user" inside the try below, where finally
			// closes the handle. An error status throws before any handle exists, so nothing needs
			// closing.
			while ( handle == -1 )
			{
				try
				{
					RFSVFrame reply = waitForFrame();
				
					if ( reply.getReasonCode() != RFSVFrame.REPLY )
						throw new IOException( "did not receive a reply" );
						
					if ( reply.getOperationId() != operationId )
						throw new IOException( "received reply with wrong opCode" );
					
					int status = reply.getReplyStatusCode();
					if ( status == 0 )
					{
						handle = reply.readOpenFileHandle();
					}
					else
						throw new IOException( "failed" + ErrorCodes.errorCode( ( byte ) reply.getReplyStatusCode() ) );
				}
				catch ( InterruptedException e )
				{
					interrupted = true;				
				}	
			}
	
			// Both the buffer and the progress maximum come from size alone.
			byte[] data = new byte[ size ];
	
			if ( progress != null )
				progress.setMaxValue( size );
				
			try
			{
				if ( interrupted )
					throw new IOException( "user" );
					
				int pos = 0;
				while ( pos < data.length )
				{
					operationId = nextOperationId();
					this.operationId = operationId;
					
					// largest chunk requested per read
					int maxReadSize = 2040;
					
					// Each read asks for at most 2040 bytes, and pos advances by the amount asked
					// for. Example: size 5000 reads 2040, 2040, then 920. With size 0 no read is
					// sent and the handle is closed at once.
					int allowed = Math.min( maxReadSize, data.length - pos );
					commandFrame.readFile( handle, allowed, operationId );
		
					send( commandFrame );
					
					Thread.yield();
					System.gc();
		
					try
					{
						RFSVFrame reply = waitForFrame();
	
						if ( reply.getReasonCode() != RFSVFrame.REPLY )
							throw new IOException( "did not receive a reply" );
							
						if ( reply.getOperationId() != operationId )
							throw new IOException( "received reply with wrong opCode" );
						
						int status = reply.getReplyStatusCode();
						if ( status == 0 )
						{
							reply.readReadFileData( data, pos, allowed );
							pos += allowed;
							
							if ( progress != null )
								progress.setValue( pos );
						}
						else
							throw new IOException( "failed" + ErrorCodes.errorCode( ( byte ) reply.getReplyStatusCode() ) );
					}
					catch ( InterruptedException e )
					{
						throw new IOException( "user" );
					}
				}
			}
			finally	
			{
				// Runs on success, failure and interrupt alike, so the handle opened above is
				// always released.
				closeHandle( handle );
			}
	
			return data;
		}
	}
	
	public void put( String fileName, byte[] data ) throws IOException
	{
		synchronized ( this )
		{	
			int operationId = nextOperationId();
			this.operationId = operationId;
	
			// Opens the file for replacement and obtains the handle the same way get does,
			// including deferring an interrupt until the handle is known.
			commandFrame.replaceFile( fileName, 512, operationId );
	
			send( commandFrame );
			
			int handle = -1;
			boolean interrupted = false;
			while ( handle == -1 )
			{
				try
				{
					RFSVFrame reply = waitForFrame();
				
					if ( reply.getReasonCode() != RFSVFrame.REPLY )
						throw new IOException( "did not receive a reply" );
						
					if ( reply.getOperationId() != operationId )
						throw new IOException( "received reply with wrong opCode" );
					
					int status = reply.getReplyStatusCode();
					if ( status == 0 )
					{
						handle = reply.readOpenFileHandle();
					}
					else
						throw new IOException( "failed " + ErrorCodes.errorCode( ( byte ) reply.getReplyStatusCode() ) );
				}
				catch ( InterruptedException e )
				{
					interrupted = true;				
				}	
			}
			
			try
			{
				if ( interrupted )
					throw new IOException( "user" );
					
				int pos = 0;

				if ( progress != null )
					progress.setMaxValue( data.length );
					
				while ( pos < data.length )
				{
					operationId = nextOperationId();
					this.operationId = operationId;
					
					// largest chunk sent per write
					int maxWriteSize = 2040;
					
					// Writes go in chunks of at most 2040 bytes, and pos advances only after a
					// zero status. Example: 4500 bytes go as 2040, 2040 and 420. An empty array
					// sends no write, so the file is only opened and closed.
					int allowed = Math.min( maxWriteSize, data.length - pos );
					commandFrame.writeFile( handle, data, pos, allowed, operationId );
		
					send( commandFrame );
					
					Thread.yield();
					System.gc();
		
					try
					{
						RFSVFrame reply = waitForFrame();
	
						if ( reply.getReasonCode() != RFSVFrame.REPLY )
							throw new IOException( "failed to receive a reply" );
							
						if ( reply.getOperationId() != operationId )
							throw new IOException( "reply contained wrong operation id" );
						
						int status = reply.getReplyStatusCode();
						if ( status == 0 )
						{
							pos += allowed;

							if ( progress != null )
								progress.setValue( pos );
						}
						else
							throw new IOException( "failed " + ErrorCodes.errorCode( ( byte ) reply.getReplyStatusCode() ) );
					}
					catch ( InterruptedException e )
					{
						throw new IOException( "user" );
					}
				}
			}
			finally
			{
				closeHandle( handle );
			}
		}

	}

	
	public boolean exists( String fileName ) throws IOException
	{
		synchronized ( this )
		{
			int operationId = nextOperationId();
			this.operationId = operationId;

			commandFrame.exists( fileName, operationId );
			
			send( commandFrame );
			
			try
			{
				RFSVFrame reply = waitForFrame();
			
				if ( reply.getReasonCode() != RFSVFrame.REPLY )
					throw new IOException( "did not receive a reply" );
					
				if ( reply.getOperationId() != operationId )
					throw new IOException( "received reply with wrong opCode" );
					
				int status = reply.getReplyStatusCode();
				
				// Any non-zero status becomes false rather than an exception; only timeouts,
				// protocol mismatches and interrupts throw.
				return ( status == 0 );
			}
			catch ( InterruptedException e )
			{
				throw new IOException( "user" );
			}						
		}
	}
	
}
