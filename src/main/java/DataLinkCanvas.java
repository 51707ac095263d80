/*
 * Draws a small link activity indicator. The listener callbacks count sent and received packets,
 * track whether the link is up, and each asks for a repaint. paint turns the packet total into a
 * phase, and drawWave then draws either a flat mid-height line or a tapered, phase-shifted sine
 * wave.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

public class DataLinkCanvas extends Canvas implements DataLinkListener {

	private int received = 0;
	private int sent = 0;

	private boolean connected = false;

	public DataLinkCanvas( ) {
		setForeground(Color.green);
		setBackground(new Color(0xFF339933));
	}

	//-------------------------------------------------------------
	//  Implementation of DataLinkListener
	//-------------------------------------------------------------		

	public void dataSent() {
		sent++;
		repaint();
	}

	public void dataReceived() {
		received++;
		repaint();
	}

	public void enabled() {
		connected = true;
		repaint();
	}

	public void disabled() {
		connected = false;
		repaint();
	}

	public Dimension getPreferredSize() {
		return new Dimension(32, 32);
	}

	/**
	 * Envelope for the wave: scale rises by 0.1666 per step to exactly 1 at step 5, then falls
	 * again, reaching 1 - 5*0.1666 = 0.167 at step 10, not zero.
	 */
	private double scaleStep = 0.1666;
	private int startStep = 5;
	private int numSteps = 5;

	private void drawWave(Graphics g, double phase) {

		Dimension size = getSize();

		//if we're not connected draw a straight green line.
		if( !connected ) {
			g.drawLine(0, size.height / 2, size.width, size.height / 2);
			return;
		}

		//draw a sine wave
		double scale = 0;
		// The first point has scale 0, so the first segment starts and ends at mid-height.
		int lastx = 0;
		int lasty = ( size.height / 2 );
		for(int i=0;i<=10;i++) {
			if( i < startStep ) {
				scale = scaleStep * i;
			} else if( i == startStep ) {
				scale = 1;
			} else {
				scale = 1.0 - ( scaleStep * (i - startStep) );
			}
			int x = (i * size.width) / 10;
			// Steps 0 to 10 cover i*PI/5 from 0 to 2*PI, one full period.
			double y = scale * Math.sin(phase + i * Math.PI / numSteps );
			// Maps y in [-1,1] to pixels, top is 1: height 32, y=0.5 gives (0.5)*16 = 8.
			int yy = (int)(( 1.0 - y) * (size.height >> 1));
			g.drawLine(x, yy, lastx, lasty);
			lastx = x;
			lasty = yy;
		}
			
	}

	public void paint(Graphics g) {
		//shift the phase of the wave with every packet sent or received
		double phase = ((received + sent) * Math.PI * 0.05);
		drawWave(g, phase);
	}


}
