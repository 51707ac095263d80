/*
 * Sits between a DataLinkLayer and an RFSVServer, wrapping outgoing payloads in frames with a
 * 3-byte header and dispatching incoming frames by type. On link-up it sends NCP information and
 * connect requests for channel 1 and the RFSV channel. A successful connect response on the RFSV
 * channel marks the server connected. Incoming data frames go to the RFSVServer, which must be
 * registered through setRFSVServer before any arrive. Outgoing frames share one buffer guarded by
 * its own lock.
 */
import java.awt.Container;
import java.awt.Frame;
import java.awt.Panel;
import java.io.IOException;

public class SessionLayer 
{

	private DataLinkLayer dataLinkLayer = null;
	
	private NCPFrame frame = new NCPFrame(); 
	/**
	 * Reused for each incoming frame; dataFrameReceived copies the payload out before returning.
	 */
	private NCPFrame received = new NCPFrame(); 

	private int rfsvChannel = 2;

	private RFSVServer rfsvServer = null;

	public SessionLayer( DataLinkLayer dataLinkLayer )
	{
		this.dataLinkLayer = dataLinkLayer;
		
		dataLinkLayer.setSessionLayer( this );
	}

	public void setRFSVServer( RFSVServer rfsvServer )
	{
		this.rfsvServer = rfsvServer;
	}
	
	public void dataReceived( byte[] data, int len )
	{
			if ( len < 0 || len > data.length || len > this.received.data.length )
				return;

			System.arraycopy( data, 0, this.received.data, 0, len );

			this.received.setLength( len );
			
			// Frame types other than these cases are ignored.
			switch ( received.type() )
			{
				case NCPFrame.CONNECT_RESPONSE:
				{
					// Byte 4 of a connect response holds the result: zero is success, and any
					// other value is turned into a message by ErrorCodes.
					if ( data[ 4 ] == 0 )
					{
						serverConnected( this.received.getSourceChannel() );
					}
					else
						System.out.println( ErrorCodes.errorCode( data[ 4 ] ) + " while trying to connect server" );
				}
				break;

				case NCPFrame.DATA_COMPLETE:
				case NCPFrame.DATA_PARTIAL:
				{
					// Partial and complete frames both go to the server, which uses the type to
					// tell when a reply is finished.
					rfsvServer.dataFrameReceived( this.received );
				}
				break;

			}
	}

	public void connected()
	{
		DebugLog.println( "connected" );

		// Holds the outgoing-frame lock for the whole sequence, so no data frame is interleaved
		// between the connect requests.
		synchronized ( this.frame )
		{
			try
			{
				frame.setNCPInformation();
	
				dataLinkLayer.write( frame.data, frame.getLength() );
				connectServer( 1, "LINK.*" );
				connectServer( rfsvChannel, "SYS$RFSV.*" );
			}
			catch ( IOException e )
			{
				System.err.println( e );
			}
		}
	}
 
	public void disconnect()
	{
		rfsvServer.disconnect();
	}
	
	public void connectServer( int channel, String serverName ) throws IOException
	{
		synchronized ( this.frame )
		{
			frame.setConnectFrame( channel, serverName );
			dataLinkLayer.write( frame.data, frame.getLength() );
		}
	}

	public void serverConnected( int channel )
	{
		if ( channel == 1 )
		{
			DebugLog.println( "LINK.* connected" );
		}
			
		if ( channel == rfsvChannel )
		{
			DebugLog.println( "SYS$RFSV.* connected" );
			
			rfsvServer.connected();
		}
	}
	
	public void sendCompleteDataFrame( byte[] data, int pos, int len ) throws IOException
	{
		synchronized ( this.frame )
		{
			// Payload starts at offset 3, matching the 3 bytes RFSVServer strips. len must leave
			// room for this header in frame.data. sendPartialDataFrame differs only in the third
			// header byte.
			frame.data[ 0 ] = 2;
			frame.data[ 1 ] = 2;
			frame.data[ 2 ] = 1;
	
			System.arraycopy( data, pos, frame.data, 3, len );
			frame.setLength( 3 + len );
	
			sendData( frame.data, frame.getLength() );
		}
	}

	public void sendPartialDataFrame( byte[] data, int pos, int len ) throws IOException
	{
		synchronized ( this.frame )
		{
			frame.data[ 0 ] = 2;
			frame.data[ 1 ] = 2;
			frame.data[ 2 ] = 2;
	
			System.arraycopy( data, pos, frame.data, 3, len );
			frame.setLength( 3 + len );
	
			sendData( frame.data, frame.getLength() );
		}
	}
		
	public void sendData( byte[] data, int len ) throws IOException
	{
		dataLinkLayer.write( data, len );
	}
	

	// TEST CODE to be removed.
	public static void main( String args[] )
	{
		try
		{
			PhysicalLayer physicalLayer = new PhysicalLayer();
			physicalLayer.selectPort();
			DataLinkLayer dataLinkLayer = new DataLinkLayer( physicalLayer );
			
			DataLinkCanvas canvas = new DataLinkCanvas();
			dataLinkLayer.addListener( canvas );
			
			Frame frame = new Frame();
			Container panel = new Panel();
			panel.add( canvas );
			
			frame.add( panel );
			frame.pack();
			frame.show();
			
			SessionLayer sessionLayer = new SessionLayer( dataLinkLayer );
			
			RFSVServer rfsvServer = new RFSVServer( sessionLayer );
			
			dataLinkLayer.connect();

			PsionFileBrowser.makeBrowser( rfsvServer );
		}
		catch ( Exception e )
		{
			System.err.println( e );
			e.printStackTrace();
		}
	}
}
