package com.elvalio.itelmobiledialer.filetransfer;

import java.io.File;

/** A file's name and size (as text, the way an invite carries them); the sending side also keeps its path. */
public final class FileInfo
{
    private final String filePath;
    private final String fileName;
    private final String fileSize;

    public FileInfo(String filePath)
    {
        File file = new File(filePath);
        this.filePath = filePath;
        this.fileName = file.getName();
        this.fileSize = String.valueOf(file.length());
    }

    public FileInfo(String fileName, String fileSize)
    {
        this.filePath = null;
        this.fileName = fileName;
        this.fileSize = fileSize;
    }

    public String getFilePath()
    {
        return this.filePath;
    }

    public String getFileName()
    {
        return this.fileName;
    }

    public String getFileSize()
    {
        return this.fileSize;
    }
}
