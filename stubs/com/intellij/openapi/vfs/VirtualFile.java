// Stand-in for the host IDE's virtual file: a file of the local file system.
package com.intellij.openapi.vfs;

import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.newvfs.events.*;
import java.io.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

public abstract class VirtualFile extends UserDataHolderBase {
  private final File file;
  private volatile long stamp;
  private volatile long seen;

  protected VirtualFile(File file) {
    this.file = file;
    seen = diskStamp();
  }

  private long diskStamp() { return file.lastModified() * 31 + file.length(); }

  public String getName() { return file.getName(); }
  public String getNameWithoutExtension() { String n = getName(); int i = n.lastIndexOf('.'); return i <= 0 ? n : n.substring(0, i); }
  public String getExtension() { String n = getName(); int i = n.lastIndexOf('.'); return i < 0 ? null : n.substring(i + 1); }
  public String getPath() { return file.getPath().replace(File.separatorChar, '/'); }
  public String getUrl() { return "file://" + getPath(); }
  public String getPresentableUrl() { return file.getPath(); }
  public LocalFileSystem getFileSystem() { return LocalFileSystem.getInstance(); }
  public boolean isDirectory() { return file.isDirectory(); }
  public boolean exists() { return file.exists(); }
  /**
   * This checks the disk directly here; in the IDE a file stays valid until a refresh or deletion
   * reaches the virtual file system.
   */
  public boolean isValid() { return file.exists(); }
  public boolean isWritable() { return file.canWrite(); }
  public Path toNioPath() { return file.toPath(); }
  public long getLength() { return file.length(); }
  public long getTimeStamp() { return file.lastModified(); }
  public long getModificationStamp() { return stamp; }

  public VirtualFile getParent() {
    File p = file.getParentFile();
    return p == null ? null : getFileSystem().findFileByIoFile(p);
  }

  public VirtualFile[] getChildren() {
    File[] fs = file.listFiles();
    if (fs == null) return new VirtualFile[0];
    Arrays.sort(fs);
    List<VirtualFile> r = new ArrayList<>();
    for (File f : fs) { VirtualFile v = getFileSystem().findFileByIoFile(f); if (v != null) r.add(v); }
    return r.toArray(new VirtualFile[0]);
  }

  public VirtualFile findChild(String name) { return getFileSystem().findFileByIoFile(new File(file, name)); }

  public VirtualFile findFileByRelativePath(String relativePath) {
    VirtualFile f = this;
    for (String part : relativePath.split("/")) {
      if (part.isEmpty() || part.equals(".")) continue;
      f = part.equals("..") ? f.getParent() : f.findChild(part);
      if (f == null) return null;
    }
    return f;
  }

  public InputStream getInputStream() throws IOException { return new FileInputStream(file); }
  public byte[] contentsToByteArray() throws IOException { return Files.readAllBytes(file.toPath()); }

  public OutputStream getOutputStream(Object requestor) throws IOException {
    boolean created = !file.exists();
    return new FileOutputStream(file) {
      private boolean closed;
      @Override public void close() throws IOException {
        super.close();
        if (!closed) { closed = true; changed(requestor, created); }
      }
    };
  }

  public void setBinaryContent(byte[] content) throws IOException {
    try (OutputStream out = getOutputStream(this)) { out.write(content); }
  }

  public VirtualFile createChildDirectory(Object requestor, String name) throws IOException {
    File d = new File(file, name);
    if (!d.isDirectory() && !d.mkdirs()) throw new IOException("Cannot create directory " + d);
    VirtualFile v = getFileSystem().findFileByIoFile(d);
    VirtualFileManager.fire(Collections.singletonList(new VFileCreateEvent(requestor, v)));
    return v;
  }

  public VirtualFile createChildData(Object requestor, String name) throws IOException {
    File f = new File(file, name);
    if (!f.createNewFile()) throw new IOException("File already exists: " + f);
    VirtualFile v = getFileSystem().findFileByIoFile(f);
    VirtualFileManager.fire(Collections.singletonList(new VFileCreateEvent(requestor, v)));
    return v;
  }

  public void delete(Object requestor) throws IOException {
    try (var paths = Files.walk(file.toPath())) {
      for (Path p : paths.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
    }
    VirtualFileManager.fire(Collections.singletonList(new VFileDeleteEvent(requestor, this)));
  }

  /**
   * The asynchronous flag is ignored here, and only a content change is detected: new or deleted
   * children raise no events, unlike an IDE refresh.
   */
  public void refresh(boolean asynchronous, boolean recursive) {
    if (!file.exists()) return;
    if (seen != diskStamp()) changed(null, false);
    if (recursive && isDirectory()) for (VirtualFile c : getChildren()) c.refresh(asynchronous, true);
  }

  private void changed(Object requestor, boolean created) {
    stamp++;
    seen = diskStamp();
    VFileEvent e = created ? new VFileCreateEvent(requestor, this) : new VFileContentChangeEvent(requestor, this);
    VirtualFileManager.fire(Collections.singletonList(e));
  }

  @Override public String toString() { return getUrl(); }
}
