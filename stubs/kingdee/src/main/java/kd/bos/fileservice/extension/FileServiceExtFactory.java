// Stand-in of the Kingdee Cosmic platform: the file service extensions.
package kd.bos.fileservice.extension;

public class FileServiceExtFactory {

    private static final FileServiceExt ATTACH = new FileServiceExt();

    public static FileServiceExt getAttachFileServiceExt() {
        return ATTACH;
    }
}
