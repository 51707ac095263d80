/*
 * Asks the user to confirm replacing files, showing a warning image beside the prompt, and
 * replaceFiles reports the choice once the dialog is gone. Both buttons share one listener that
 * records whether Replace was pressed and then disposes the dialog.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ReplaceFilesDialog extends Dialog
{
	/**
	 * Only the listener sets this, so it stays false for Cancel or any other way the dialog
	 * closes.
	 */
	private boolean replace = false;
	Image image = null;
	
	public ReplaceFilesDialog( Frame frame )
	{
		super( frame ); 
		
		this.setLayout( new BorderLayout() );
		
		Button replaceButton = new Button( "Replace" );
		Button cancelButton = new Button( "Cancel" );

		ActionListener listener = new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				String cmd = e.getActionCommand();

				replace = cmd.equals( "Replace" );
				
				dispose();
			}
		};
		
		replaceButton.addActionListener( listener );
		cancelButton.addActionListener( listener );

		Container p = new Panel();
		p.add( replaceButton );
		p.add( cancelButton );

		add( p, BorderLayout.SOUTH );
		
		p = new Panel( new GridLayout( 3, 1 ) );
		p.add( new Label( "You are about to replace some files." ) );
		p.add( new Label( "do you wish to continue?" ) );
		add( p, BorderLayout.CENTER );

		
		image = Images.getImage( "warning.gif" );
		// Reserves 48 by 48 pixels and draws the image inset by 8, with the canvas as observer so
		// that it repaints once the image loads.
		add( new Canvas()
		{
			public Dimension getPreferredSize()
			{
				return new Dimension( 48, 48 );
			}
			
			public void paint( Graphics g )
			{
				g.drawImage( image, 8, 8, this );
			}
		}, BorderLayout.WEST );
	}

	public boolean replaceFiles()
	{
		return replace;
	}
}
