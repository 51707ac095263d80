/*
 * Builds the main window and the link stack beneath it: a physical layer, a data link on top of
 * it, a session layer on that, and an RFSV server on the session layer. The server is handed to
 * the remote file browser once a connection succeeds. Each of the Get, Put and New Connection menu
 * actions runs on its own worker thread that synchronizes on psionBrowser, so these actions wait
 * for each other. The frame also listens to the data link, and when the link reports it is
 * disabled, it stops any download and puts the menus back into their disconnected state.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

public class PsionLink extends Frame implements DataLinkListener {
  public PsionLink() {
    // Each layer is built on the one created just before it, so these four lines have to stay in
    // this order.
    physical = new PhysicalLayer();
    dataLink = new DataLinkLayer(physical);
    sessionLayer =new SessionLayer(dataLink); 
    server = new RFSVServer(sessionLayer);
    setTitle("PsionLink");
    psionBrowser = new PsionFileBrowser();
    add(psionBrowser, BorderLayout.CENTER);
    dataLinkCanvas = new DataLinkCanvas();
    // The canvas and this frame both receive data link events; of the callbacks this frame
    // implements, only disabled() does anything.
    dataLink.addListener(dataLinkCanvas);
    dataLink.addListener(this);
    Container panel = new Panel(new BorderLayout());
    panel.add(dataLinkCanvas, BorderLayout.EAST);
    // The local browser opens on the JVM working directory; if building it throws, the error is
    // only printed and the panel's west side stays empty.
    try {
      panel.add(new LocalDirectoryBrowser(new File(System.getProperty("user.dir"))),
          BorderLayout.WEST);
      } catch(Exception e) {
      System.err.println(e);
    }
    add(panel, BorderLayout.SOUTH);
    makeMenus();
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent evt) {
        // A failed disconnect is only logged, so the window is disposed either way; disposing it
        // then fires windowClosed, which exits the JVM.
        try {
          dataLink.disconnect();
        } catch (Exception e) {
          System.err.println(e);
        }
        evt.getWindow().dispose();
      }

      @Override
      public void windowClosed(WindowEvent evt) {
        System.exit(0);
      }
    }
    );
  }


  /**
   * Traffic and enable notifications need no action here.
   */
  public void dataSent() {
  }

  public void dataReceived() {
  }

  public void enabled() {
  }

  /**
   * Reverses what a successful connect turned on: it disables Get, Put and the Disk menu and makes
   * New Connection available again.
   */
  public void disabled() {
    // read once, as the download thread clears the field when it ends
    Thread download = downloadThread;
    if (download != null)
      download.interrupt();
    try {
      dataLink.disconnect();
    } catch (Exception e) {
      System.err.println(e);
    }
    psionBrowser.disconnect();
    get.setEnabled(false);
    put.setEnabled(false);
    connect.setEnabled(true);
    diskMenu.setEnabled(false);
  }

  /**
   * An exception whose message is exactly "user" is ignored without a dialog. Any other exception
   * gets a beep and a modal dialog showing its toString().
   */
  final void error(Exception e) {
    String msg = e.getMessage();
    if(msg != null && msg.equals("user"))
      return;
    final Dialog dialog = new Dialog(this, "Error", true);
    Button ok = new Button("Ok");
    Label label = new Label(e.toString());
    dialog.setLayout(new BorderLayout());
    Container p = new Panel();
    p.add(ok);
    dialog.add(label, BorderLayout.CENTER);
    dialog.add(p, BorderLayout.SOUTH);
    ok.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        dialog.dispose();
      }
    });
    dialog.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent evt) {
        evt.getWindow().dispose();
      }
    });
    Toolkit.getDefaultToolkit().beep();
    dialog.pack();
    // Because the dialog is modal, show() blocks the calling thread until Ok is pressed or the
    // window is closed.
    dialog.show();
  }

  private void makeMenus() {
    fileMenu = new Menu("File");
    get = new MenuItem("Get Files", new MenuShortcut(KeyEvent.VK_G));
    get.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        // The download runs off the AWT event thread, and the lock on psionBrowser makes it wait
        // until any running put or connect thread has finished.
        Thread thread = new Thread() {
          @Override
          public void run() {
            synchronized(psionBrowser) {
              setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
              // Disabling the frame blocks user input to the window until the download finishes,
              // and the wait cursor marks that time.
              setEnabled(false);
              // Storing the thread lets disabled() interrupt it if the link drops; the field is
              // cleared again once the download ends.
              downloadThread = Thread.currentThread();
              downloadThread.setPriority(Thread.MIN_PRIORITY);
              // If the server is not connected, nothing is downloaded, but the frame and cursor
              // are still restored below.
              if(server.isConnected()) {
                try {
                  psionBrowser.downloadSelected();
                } catch (Exception e) {
                  System.out.println(e);
                  error(e);
                }
              }
              downloadThread = null;
              setEnabled(true);
              setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
          }
        };
        thread.start();
      }
    }
    );
    get.setEnabled(false);
    put = new MenuItem("Put File", new MenuShortcut(KeyEvent.VK_P));
    put.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        Thread thread = new Thread() {
          @Override
          public void run() {
            synchronized(psionBrowser) {
              // The file dialog is opened from this worker thread while it holds the lock, so
              // other menu actions wait until the user picks a file or cancels.
              FileDialog dialog = new FileDialog(frame, "Put file", FileDialog.LOAD);
              if(lastDirectory != null)
                dialog.setDirectory(lastDirectory);
              dialog.show();
              String fileName = dialog.getFile();
              // getFile() returns null when the dialog is cancelled, and in that case the frame is
              // never disabled.
              if(fileName != null) {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                setEnabled(false);
                try {
                  String directory = dialog.getDirectory();
                  lastDirectory = directory;
                  File file = new File(directory, fileName);
                  psionBrowser.uploadFile(file);
                } catch (Exception e) {
                  System.out.println(e);
                  error(e);
                }
                setEnabled(true);
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
              }
            }
          }
        };
        thread.start();
      }
    }
    );
    put.setEnabled(false);
    fileMenu.add(get);
    fileMenu.add(put);
    connect = new MenuItem("New Connection", new MenuShortcut(KeyEvent.VK_N));
    connect.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        // Disabling the item right away stops a second click from starting another connect; it is
        // enabled again if port selection is cancelled or the connect fails.
        connect.setEnabled(false);
        Thread thread = new Thread() {
          @Override
          public void run() {
            synchronized(psionBrowser) {
              try {
                if(physical.selectPort() == false) {
                  DebugLog.println("cancelled");
                  connect.setEnabled(true);
                  return;
                }
                DebugLog.println("port selected");
                dataLink.connect();
                psionBrowser.setFileSystem(server);
                get.setEnabled(true);
                put.setEnabled(true);
                diskMenu.setEnabled(true);
                // Each array index is a drive letter: index 0 becomes 'A' and index 2 becomes 'C'.
                // Null entries get no menu item. For index 2, the action command is "C" and the
                // browser changes to "C:\".
                DriveInformation [] drives = server.drives();
                // The old items are removed first, so reconnecting does not add the drives a
                // second time.
                diskMenu.removeAll();
                for(int i = 0; i < drives.length; ++i) {
                  if(drives[i] != null) {
                    MenuItem driveEntry = new MenuItem((char)(i + 'A') + " \"" + drives[i].getLabel() + "\"");
                    driveEntry.setActionCommand("" + (char)(i + 'A'));
                    driveEntry.addActionListener(new ActionListener() {
                      public void actionPerformed(ActionEvent evt) {
                        String cmd = evt.getActionCommand();
                        psionBrowser.cd(cmd + ":\\");
                      }
                    }
                    );
                    diskMenu.add(driveEntry);
                  }
                }
              } catch (Exception e) {
                // The error is shown in a dialog and New Connection is enabled again so the user
                // can retry.
                error(e);
                connect.setEnabled(true);
              }
            }
          }
        };
        thread.start();
      }
    }
    );
    fileMenu.add(connect);
    MenuItem info = new MenuItem("Info", new MenuShortcut(KeyEvent.VK_I));
    info.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        psionBrowser.showInfo();
      }
    }
    );
    fileMenu.add(info);
    diskMenu = new Menu("Disk");
    diskMenu.setEnabled(false);
    MenuBar menuBar = new MenuBar();
    menuBar.add(fileMenu);
    menuBar.add(diskMenu);
    setMenuBar(menuBar);
  }

  /**
   * pack() sizes the frame to the preferred sizes of its components before it is shown.
   */
  public static void main(String args[]) {
    PsionLink frame = new PsionLink();
    frame.pack();
    frame.show();
  }

  PhysicalLayer physical = null;
  DataLinkLayer dataLink = null;
  private SessionLayer sessionLayer = null;  
  RFSVServer server = null;
  PsionFileBrowser psionBrowser = null;
  private DataLinkCanvas dataLinkCanvas = null;
  private Menu fileMenu = null;
  Menu diskMenu = null;
  MenuItem get = null;
  MenuItem put = null;
  MenuItem connect = null;
  /**
   * Anonymous listener and thread classes use this alias as the parent of the FileDialog, because
   * inside them "this" means the inner object.
   */
  Frame frame = this;
  /**
   * Written by the download worker and read once by disabled(); null whenever no download is
   * running.
   */
  Thread downloadThread = null;
  /**
   * Null until the first file is picked, after which the Put dialog opens in the folder used last
   * time.
   */
  String lastDirectory = null;
}
