// Stand-in of the Kingdee Cosmic platform: the file service extension; the stand-in's paths are already real.
package kd.bos.fileservice.extension;

public class FileServiceExt {

    public String getRealPath(String path) {
        return path;
    }
}
