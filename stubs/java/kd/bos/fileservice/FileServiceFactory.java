package kd.bos.fileservice;

/**
 * Stand-in of the Cosmic platform's FileServiceFactory (not Kingdee code): the attachment file service keeps
 * files in a local folder (setting {@code fileservice.root}, default target/files), read at each call.
 */
public final class FileServiceFactory {

    private static final FileService ATTACHMENT = new LocalFileService();

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}
