/*
 * Presents a remote file system as a scrolling icon view and copies files between it and the local
 * disk. Mouse and key events pick icons in a PsionBrowserPane. Opening a directory starts a
 * background thread that changes the remote directory, lists it, sorts the result and passes it
 * back to the pane. Downloads copy the selected files and whole directory trees into the local
 * working directory, and uploads send one local file into the current remote directory. Both
 * directions ask before overwriting and report progress through a FileDownload window. The shared
 * state is fs, currentDir, files and sortMethod, and fs must be set through setFileSystem before
 * keys, transfers or directory changes can work.
 */
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.ScrollPane;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class PsionFileBrowser extends ScrollPane
{
     //-----------------
     // Browser Management
     //-----------------

     // Files

     FileSystem fs = null;

     /**
      * Remote path of the listing shown, which is also copied into the frame title;
      * changeDirectory appends a name and a backslash directly to it, so it is used as a path
      * prefix.
      */
     String currentDir = "";
     /**
      * Latest remote listing, sorted in place; it is null until setFileSystem succeeds and again
      * after disconnect, and refresh and exists read it.
      */
     FileInformation[] files = null;

     /**
      * Sole child of the scroll pane; it is also the lock that serialises the directory-change
      * threads started by cd and up.
      */
     PsionBrowserPane  browserPane = new PsionBrowserPane();

     public PsionFileBrowser()
     {
          add(browserPane);

          // A release over an icon that is already selected opens it, so selecting then clicking
          // again acts as "open"; otherwise the icon is selected, with shift passed as the first
          // flag and control-or-meta as the second.
          browserPane.addMouseListener(new MouseAdapter()
               {
                    public void mouseReleased(MouseEvent event)
                         {
                              // Null when the release is over empty space, in which case nothing
                              // happens at all.
                              FileIcon selectedIcon = browserPane.getIconUnder(event.getX(), event.getY());

                              /* Open an already selected icon, otherwise select it */

                              if (selectedIcon != null)
                              {
                                   if (selectedIcon.isSelected())
                                        open(selectedIcon);
                                   else
                                        browserPane.select(selectedIcon, event.isShiftDown(), event.isControlDown() | event.isMetaDown());
                              }
                         }

               });

          // Keys are handled by the pane rather than the scroll pane, so the pane must have focus
          // for navigation to work.
          browserPane.addKeyListener(new KeyAdapter()
               {
                    public void keyPressed(KeyEvent event)
                         {
                              // Until a file system is set there is no listing, so every key is
                              // ignored.
                              if (fs == null)
                                   return;

                              switch(event.getKeyCode())
                              {
                              // Enter opens the most recently selected icon; open only reacts to
                              // directories, so Enter on a plain file does nothing.
                              case KeyEvent.VK_ENTER:
                                   {
                                        FileIcon selectedIcon = browserPane.getLastSelected();

                                        if (selectedIcon != null)
                                             open(selectedIcon);
                              }
                              break;

                              // The arrow keys move the selection through the pane, forwarding
                              // shift and control so the pane can extend or add to it.
                              case KeyEvent.VK_UP:
                                   browserPane.selectUp(event.isShiftDown(), event.isControlDown());
                              break;

                              case KeyEvent.VK_LEFT:
                                   browserPane.selectLeft(event.isShiftDown(), event.isControlDown());
                              break;

                              case KeyEvent.VK_DOWN:
                                   browserPane.selectDown(event.isShiftDown(), event.isControlDown());
                              break;

                              case KeyEvent.VK_RIGHT:
                                   browserPane.selectRight(event.isShiftDown(), event.isControlDown());
                              break;

                              case KeyEvent.VK_ESCAPE:
                                   // Escape is delegated to the pane's selectBack with the same
                                   // modifier flags as the arrows.
                                   browserPane.selectBack(event.isShiftDown(), event.isControlDown());
                              break;

                              default:
                                   // Any other key that produces a character is passed to the pane
                                   // as a character selection; keys without a character, such as
                                   // function keys, report CHAR_UNDEFINED and are dropped.
                                   if (event.getKeyChar() != KeyEvent.CHAR_UNDEFINED)
                                        browserPane.select(event.getKeyChar());
                              }
                         }
               });
     }

     public void  disconnect()
          {
               // Only the cached listing is dropped; fs, currentDir and the icons already in the
               // pane are left as they are.
               files = null;
          }

     //-----------------
     // File Transfers
     //-----------------

     // Get file(s)

     private Vector selectedIcons = new Vector();

     /**
      * Reuses one Vector field, cleared on each call and filled by the pane, then copies it into a
      * new array so callers get their own; with nothing selected the result has length zero.
      */
     public FileIcon[]  getSelectedIcons()
          {
               selectedIcons.removeAllElements();
               browserPane.getSelectedIcons(selectedIcons);

               FileIcon[] result = new FileIcon[selectedIcons.size()];

               selectedIcons.copyInto(result);

               return(result);
          }

     /**
      * Running total of bytes fetched, reset at the start of each downloadSelected call and
      * increased after every file is received.
      */
     private int bytesReceived = 0;

     /**
      * Resolves name under dir, or under the process working directory when dir is null, and
      * rejects it unless its canonical path lies inside that base. For example, with base
      * /home/u/dl the name ../x becomes /home/u/x and is refused; the separator is appended first
      * so /home/u/dl2 cannot pass, and "." itself, which equals the base without the separator, is
      * also refused.
      */
     private static File localChild(File dir, String name) throws IOException
          {
               File child = (dir == null) ? new File(name) : new File(dir, name);
               String basePath = ((dir == null) ? new File("").getAbsoluteFile() : dir).getCanonicalPath();

               if (!basePath.endsWith(File.separator))
                    basePath += File.separator;

               if (!child.getCanonicalPath().startsWith(basePath))
                    throw(new IOException("Invalid file name: " + name));

               return(child);
          }

     /**
      * Creates or truncates localFile and writes all of data; the stream is closed in the finally
      * block even when writing fails.
      */
     private static void writeFile(File localFile, byte[] data) throws IOException
          {
               FileOutputStream fos = new FileOutputStream(localFile);
               try
               {
                    fos.write(data);
                    fos.flush();
               }
               finally
               {
                    fos.close();
               }
          }

     /**
      * Copies the remote directory fileName under dirPath into localDir/fileName, recursing into
      * subdirectories. It returns the replace flag so that a "replace" answer given deep in the
      * tree carries over to later siblings and callers.
      */
     private boolean recursiveGet(FileDownload fileDownload, String dirPath, File localDir, String fileName, boolean replace) throws IOException
          {
               /* Construct new local directory name */

               File newLocalDir = localChild(localDir, fileName);

               // Remote list and get calls act on the remote current directory, so this cd must
               // come first; its return value is the new full path, which becomes dirPath for
               // nested calls and the target to return to.
               String newDirPath = fs.cd(dirPath + fileName + "\\");

               /* Make sure it exists */

               if (!newLocalDir.exists())
                    newLocalDir.mkdirs();

               /* List the files in that directory */

               try
               {
                    // Entries are listed once, before any nested call moves the remote directory,
                    // and the finally block below moves it back afterwards.
                    FileInformation[] directoryContents = fs.list();

                    for (int i = 0; i < directoryContents.length; i++)
                    {
                         FileInformation fileInfo = directoryContents[i];

                         // Collects garbage and yields between entries so the previous file's byte
                         // array can be reclaimed and the progress window can update.
                         System.gc();
                         Thread.yield();

                         String childName = fileInfo.getName();

                         // Each entry, including subdirectories, is shown in the progress window
                         // before it is handled.
                         fileDownload.setCurrentFile(fileInfo);

                         /* Is it a directory? */

                         if (fileInfo.isDirectory())
                              replace = recursiveGet(fileDownload, newDirPath, newLocalDir, childName, replace);
                         else
                         {
                              // The progress bar is attached before every file; the cast means
                              // only an RFSVServer can serve as fs here.
                              ProgressBar progressBar = fileDownload.getProgressBar();
                              ((RFSVServer)fs).setProgressIndicator(progressBar);

                              /* Construct local name */

                              File localFile = localChild(newLocalDir, childName);

                              /* Does it exist locally and if so should we replace it? */

                              if  ((!replace) && localFile.exists())
                              {
                                   // The modal dialog blocks this thread until answered. Agreeing
                                   // sets replace for all remaining files in this download.
                                   // Declining throws IOException("user"), which aborts the whole
                                   // download, and on the way out every finally block restores its
                                   // remote directory and the outer one closes the window.
                                   ReplaceFilesDialog replaceFilesDialog = new ReplaceFilesDialog((Frame)getParent());

                                   replaceFilesDialog.pack();
                                   replaceFilesDialog.setModal(true);
                                   replaceFilesDialog.show();

                                   replace = replaceFilesDialog.replaceFiles();

                                   if (!replace)
                                        throw(new IOException("user"));
                              }

                              /* Get contents of file */

                              byte[] data = fs.get(childName, fileInfo.getSize());

                              // Uses the length actually returned rather than the size from the
                              // listing.
                              bytesReceived += data.length;

                              /* Write it to the local file. */

                              writeFile(localFile, data);
                              // Drops the only reference to the file contents before the next
                              // entry so the memory can be reclaimed during large trees.
                              data = null;
                         }
                    }   // for
               }
               finally
               {
                    // Restores the parent remote directory even on failure, so the caller's later
                    // get calls resolve against the directory it expects.
                    fs.cd(dirPath);
               }

               return(replace);
          }

     /**
      * Runs the transfer on the calling thread; makeBrowser calls it from a worker thread because
      * the modal replace dialog and the progress window need the event thread.
      */
     public void downloadSelected() throws IOException
          {
               FileIcon[] selected = getSelectedIcons();

               if (selected.length != 0)
               {
                    // The second argument is true here and false in uploadFile.
                    FileDownload fileDownload = new FileDownload((Frame)getParent(), true);

                    // The browser is disabled for the whole transfer and re-enabled in the finally
                    // block, whether the transfer succeeds or fails.
                    setEnabled(false);
                    fileDownload.show();

                    bytesReceived = 0;

                    /* Actually do the work */

                    try
                    {
                         // Each download starts by asking again; a "replace" answer never carries
                         // over to a later download.
                         boolean replace = false;

                         for (int i = 0; i < selected.length; i++)
                         {
                              FileInformation fileInfo = selected[i].getFile();

                              /* Yield */

                              Thread.yield();

                              fileDownload.setCurrentFile(fileInfo);

                              // A directory is copied recursively, starting from the current
                              // remote path returned by fs.cd() and from the process working
                              // directory.
                              String fileName = fileInfo.getName();

                              /* Is it a directory? */

                              if (fileInfo.isDirectory())
                                   replace = recursiveGet(fileDownload, fs.cd(), new File(System.getProperty("user.dir")), fileName, replace);
                              else
                              {
                                   ProgressBar progressBar = fileDownload.getProgressBar();
                                   ((RFSVServer)fs).setProgressIndicator(progressBar);

                                   byte[] data;

                                   /* Does it exist locally and if so should we replace it? */

                                   File localFile = localChild(null, fileName);

                                   // Local targets are resolved under the working directory, and a
                                   // remote name that would escape it makes localChild throw
                                   // before anything is fetched.
                                   if  (!replace && localFile.exists())
                                   {
                                        ReplaceFilesDialog replaceFilesDialog = new ReplaceFilesDialog((Frame)getParent());

                                        replaceFilesDialog.pack();
                                        replaceFilesDialog.setModal(true);
                                        replaceFilesDialog.show();

                                        replace = replaceFilesDialog.replaceFiles();

                                        if (!replace)
                                             throw(new IOException("user"));
                                   }

                                   /* Get contents of file */

                                   data = fs.get(fileName, fileInfo.getSize());

                                   // Counted before writing, so bytes fetched but not written
                                   // because of a write failure are still counted.
                                   bytesReceived += data.length;

                                   /* Write it to the local file. */

                                   writeFile(localFile, data);
                                   // Releases the file contents before the next selected icon is
                                   // handled.
                                   data = null;
                              }
                         }   // for
                    }
                    finally
                    {
                         // Runs on success, on any failure and when the user declines a
                         // replacement.
                         setEnabled(true);
                         fileDownload.dispose();
                    }
               }
          }

     // Put file(s)

     public boolean  exists(String fileName)
          {
               // An exact, case-sensitive linear scan of the cached listing, which must be
               // non-null; for example, "Notes" does not match "notes".
               for (int i = 0; i < files.length; i++)
                    if (files[i].getName().equals(fileName))
                         return(true);

               return(false);
          }

     public void uploadFile(File localFile) throws IOException
          {
               // The progress window is created with false, against true in downloadSelected, and
               // the progress bar is attached before anything is sent.
               FileDownload fileUpload = new FileDownload((Frame)getParent(), false);

               ProgressBar progressBar = fileUpload.getProgressBar();
               ((RFSVServer)fs).setProgressIndicator(progressBar);

               fileUpload.show();

               try
               {
                    /* Actually do the work */

                    if (exists(localFile.getName()))
                    {
                         // Declining throws IOException("user") before any local bytes are read;
                         // agreeing simply lets the put overwrite the remote file.
                         ReplaceFilesDialog replaceFilesDialog = new ReplaceFilesDialog((Frame)getParent());

                         replaceFilesDialog.pack();
                         replaceFilesDialog.setModal(true);
                         replaceFilesDialog.show();

                         if (!replaceFilesDialog.replaceFiles())
                              throw(new IOException("user"));
                    }

                    /* Show the file being sent */

                    fileUpload.setCurrentFile(localFile);

                    // Get contents of file

                    byte[] data = new byte [(int)localFile.length()];

                    // The buffer is sized from the local file length cast to int, and the stream
                    // is closed in a finally block even if the read fails.
                    FileInputStream fis = new FileInputStream(localFile);
                    try
                    {
                         fis.read(data);
                    }
                    finally
                    {
                         fis.close();
                    }
                    fis = null;

                    // The file is written into the current remote directory under its local name,
                    // without any path.
                    fs.put(localFile.getName(), data);
               }
               finally
               {
                    fileUpload.dispose();

                    // Re-lists the current directory on a background thread so the new file
                    // appears; this runs on failure too.
                    cd(currentDir);
               }
          }

     // File info

     public void showInfo()
          {
               // Opens one information dialog per selected icon, each built from that icon's
               // FileInformation.
               FileIcon[] selected = getSelectedIcons();

               for (int i = 0; i < selected.length; i++)
               {
                    FileInfoDialog fileInfoDialog = new FileInfoDialog((Frame)getParent(), selected[i].getFile());
                    fileInfoDialog.pack();
                    fileInfoDialog.show();
               }
          }

     //-----------------
     // Browser Display
     //-----------------

     // Reveal element

     public void open(FileIcon fileIcon)
          {
               // Only directories react; opening a plain file does nothing.
               FileInformation fileInfo = fileIcon.getFile();

               if (fileInfo.isDirectory())
                    changeDirectory(fileInfo.getName());
          }

     // Scroll element in view

     public void makeVisible(Rectangle rect)
          {
               // Scrolls by the least amount needed to bring rect into view. For example, with the
               // viewport at x 0 and width 100, a rect at x 90 and width 30 ends at 120, so x
               // grows by 20. A rect left of the viewport is aligned to its left edge instead.
               Dimension viewportSize = getViewportSize();
               Point scrollPosition = getScrollPosition();
               Rectangle viewport = new Rectangle(scrollPosition.x, scrollPosition.y, viewportSize.width, viewportSize.height);

               int x = scrollPosition.x;
               int y = scrollPosition.y;

               /* Is the left of the selection in view? */

               if (rect.x < viewport.x)
                    x = rect.x;
               else
                    if ((rect.x + rect.width) > (viewport.x + viewport.width))
                         x += (rect.x + rect.width) - (viewport.x + viewport.width);

               /* Is the top of the selection in view? */

               if (rect.y < viewport.y)
                    y = rect.y;
               else
                    if ((rect.y + rect.height) > (viewport.y + viewport.height))
                         y += (rect.y + rect.height) - (viewport.y + viewport.height);

               // The scroll position is set only when it actually changes.
               if ((x != scrollPosition.x) || (y != scrollPosition.y))
                    setScrollPosition(x, y);
          }

     public Dimension  getPreferredSize()
          {
               Dimension d = browserPane.getPreferredSize();

               // Adds 4 to each dimension of the pane's preferred size.
               return(new Dimension(d.width + 4, d.height + 4));
          }

     /**
      * An in-place exchange sort that places directories before files, with names compared
      * case-insensitively within each group. For example, [b.txt, A(dir), a.txt] becomes [A,
      * b.txt, a.txt] on the first pass over i=0 and [A, a.txt, b.txt] after i=1.
      */
     public void  sortByName(FileInformation[] fileInformation)
          {
               for (int i = 0; i < fileInformation.length; i++)
               {
                    FileInformation fi1 = fileInformation[i];

                    /* Sort 'i' agains all the remaining elements */

                    for (int j = i + 1; j < fileInformation.length; j++)
                    {
                         FileInformation fi2 = fileInformation[j];

                         /* Check directories */

                         if (fi1.isDirectory() && !fi2.isDirectory())
                              continue;

                         if (fi2.isDirectory() && !fi1.isDirectory())
                         {
                              fileInformation[i] = fi2;
                              fileInformation[j] = fi1;
                              // fi1 must track whatever now sits at i so that the remaining j
                              // comparisons use the new occupant.
                              fi1 = fileInformation[i];
                         }
                         else
                              if (fi1.getName().toLowerCase().compareTo(fi2.getName().toLowerCase()) > 0)
                              {
                                   fileInformation[i] = fi2;
                                   fileInformation[j] = fi1;
                                   fi1 = fileInformation[i];
                              }
                    }
               }
          }

     /**
      * Uses the same exchange pattern as sortByName, with directories first and files ordered by
      * case-sensitive type and then by case-insensitive name.
      */
     public void  sortByType(FileInformation[] fileInformation)
          {
               for (int i = 0; i < fileInformation.length; i++)
               {
                    FileInformation fi1 = fileInformation[i];

                    /* Sort 'i' agains all the remaining elements */

                    for (int j = i + 1; j < fileInformation.length; j++)
                    {
                         FileInformation fi2 = fileInformation[j];

                         /* Check directories */

                         if (fi1.isDirectory() && !fi2.isDirectory())
                              continue;

                         if (fi2.isDirectory() && !fi1.isDirectory())
                         {
                              fileInformation[i] = fi2;
                              fileInformation[j] = fi1;
                              fi1 = fileInformation[i];
                         }
                         else
                         {
                              // Directories get an empty type so the type comparison ties for them
                              // and their names decide the order.
                              String type1 = fi1.isDirectory() ? "" : fi1.getType();
                              String type2 = fi2.isDirectory() ? "" : fi2.getType();

                              int rc = type1.compareTo(type2);

                              if  (rc > 0)
                              {
                                   fileInformation[i] = fi2;
                                   fileInformation[j] = fi1;
                                   fi1 = fileInformation[i];
                              }
                              else
                                   if ((rc == 0) && (fi1.getName().toLowerCase().compareTo(fi2.getName().toLowerCase()) > 0))
                                   {
                                        fileInformation[i] = fi2;
                                        fileInformation[j] = fi1;
                                        fi1 = fileInformation[i];
                                   }

                         }
                    }
               }
          }

     /**
      * 0 sorts by name and 1 by type, set from the View menu; any other value leaves listings in
      * the order fs.list returned.
      */
     private int   sortMethod = 0;

     public void  sort(FileInformation[] files)
          {
               // Null when no listing has been loaded yet.
               if (files == null)
                    return;

               switch (sortMethod)
               {
               case 0:
                    sortByName(files);
               break;

               case 1:
                    sortByType(files);
               break;
               }
          }

     public void refresh()
          {
               // Re-sorts and redisplays the cached listing without contacting the remote side, so
               // a sort change is immediate.
               sort(files);
               browserPane.setFiles(currentDir, files);
          }

     //-----------------
     // Change dirs
     //-----------------

     final void setCurrentDir(String newDir)
          {
               // The title update casts the parent to Frame, so the browser must sit directly in a
               // Frame, as makeBrowser arranges.
               currentDir = newDir;
               ((Frame)getParent()).setTitle("Psion " + newDir);
          }

     public void setFileSystem(FileSystem fileSystem)
          {
               // Loads synchronously; any failure is only printed, leaving the previous listing
               // and display unchanged.
               fs = fileSystem;

               try
               {
                    // currentDir is taken from the path the remote side reports as current.
                    setCurrentDir(fs.cd());
                    files = fs.list();
                    sort(files);
                    browserPane.setFiles(currentDir, files);
               }
               catch (Exception ex)
               {
                    System.err.println(ex);
               }
          }

     /**
      * The title shows newDir at once and the remote work happens on a worker thread. The worker
      * re-reads currentDir when it runs and replaces it with the path fs.cd returns. On failure
      * only the title and currentDir are restored to oldDir, and the pane keeps its previous
      * listing.
      */
     public synchronized void cd(final String newDir)
          {
               // Holding the pane lock while starting the worker means the worker, which takes the
               // same lock, runs only after this method returns, and directory workers run one at
               // a time.
               synchronized (browserPane)
               {
                    /* Shown again should the change fail */

                    final String oldDir = currentDir;

                    setCurrentDir(newDir);

                    Thread t = new Thread()
                         {
                              public void run()
                                   {
                                        synchronized (browserPane)
                                        {
                                             try
                                             {
                                                  setCurrentDir(fs.cd(currentDir));
                                                  files = fs.list();
                                                  sort(files);
                                                  browserPane.setFiles(currentDir, files);
                                             }
                                             catch (Exception ex)
                                             {
                                                  System.err.println(ex);
                                                  setCurrentDir(oldDir);
                                             }
                                        }
                                   }
                         };

                    t.start();
               }
          }

     /**
      * Unlike cd, currentDir changes only after fs.up succeeds, so a failure just prints the error
      * and needs no restore.
      */
     private synchronized void  up()
          {
               synchronized (browserPane)
               {
                    Thread t = new Thread()
                         {
                              public void run()
                                   {
                                        synchronized (browserPane)
                                        {
                                             try
                                             {
                                                  setCurrentDir(fs.up());
                                                  files = fs.list();
                                                  sort(files);
                                                  browserPane.setFiles(currentDir, files);
                                             }
                                             catch (Exception ex)
                                             {
                                                  System.err.println(ex);
                                             }
                                        }
                                   }
                         };

                    t.start();
               }
          }

     public void  changeDirectory(String dirName)
          {
               // ".." moves to the parent; any other name is appended with a trailing backslash,
               // so C:\Documents\ and Letters give C:\Documents\Letters\.
               if (dirName.equals(".."))
                    up();
               else
                    cd(currentDir + dirName + "\\");
          }

     //-----------------
     // Browser window
     //-----------------

     public static void makeBrowser(RFSVServer rfsv)
          {
               // Builds the window, its File and View menus and the browser, then loads the file
               // system off the event thread.
               final PsionFileBrowser psionBrowser = new PsionFileBrowser();

               /* Menu bar and files menu */

               Menu fm = new Menu("File");

               // Save files, with the S shortcut, downloads the current selection into the working
               // directory.
               MenuItem item = new MenuItem("Save files", new MenuShortcut(KeyEvent.VK_S));

               item.addActionListener(new ActionListener()
                    {
                         public void actionPerformed(ActionEvent e)
                              {
                                   // The download runs on its own thread so the event thread stays
                                   // free for the modal dialogs; it locks the browser, the same
                                   // monitor as the synchronized cd and up, so those wait while a
                                   // download is running.
                                   new Thread()
                                        {
                                             public void run()
                                                  {
                                                       synchronized(psionBrowser)
                                                       {
                                                            try
                                                            {
                                                                 psionBrowser.downloadSelected();
                                                            }
                                                            catch (Exception ex)
                                                            {
                                                                 System.err.println(ex);
                                                            }
                                                       }
                                                  }
                                        }.start();
                              }
                    });
               fm.add(item);

               /* View menu */

               Menu vm = new Menu("View");

               // The item for the active sort is disabled, and Sort By Name starts disabled to
               // match the initial sortMethod of 0.
               final MenuItem byName = new MenuItem("Sort By Name");
               final MenuItem byType = new MenuItem("Sort By Type");

               byName.addActionListener(new ActionListener()
                    {
                         public void actionPerformed(ActionEvent e)
                              {
                                   // Runs on the event thread and re-sorts only the cached
                                   // listing.
                                   psionBrowser.sortMethod = 0;
                                   psionBrowser.refresh();
                                   byName.setEnabled(false);
                                   byType.setEnabled(true);
                              }
                    });
               byName.setEnabled(false);
               vm.add(byName);

               byType.addActionListener(new ActionListener()
                    {
                         public void actionPerformed(ActionEvent e)
                              {
                                   psionBrowser.sortMethod = 1;
                                   psionBrowser.refresh();
                                   byType.setEnabled(false);
                                   byName.setEnabled(true);
                              }
                    });
               vm.add(byType);

               /* Menu */

               MenuBar mb = new MenuBar();
               mb.add(fm);
               mb.add(vm);

               /* Frames */

               Frame win = new Frame("psion");
               win.setMenuBar(mb);
               win.add(psionBrowser);
               win.pack();
               win.show();

               /* Do the work */

               final RFSVServer server = rfsv;

               // Connecting and loading the first listing run on a worker thread, so the window
               // appears empty until setFileSystem finishes.
               Thread t = new Thread()
                    {
                         public void run()
                              {
                                   psionBrowser.setFileSystem(server);
                              }
                    };

               t.start();
          }
}
