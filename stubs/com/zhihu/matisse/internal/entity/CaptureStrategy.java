// Stand-in for the matisse library's CaptureStrategy (not served): where camera captures would be saved. Every
// caller turns capture off, so the Matisse stand-in never reads it.
package com.zhihu.matisse.internal.entity;

public class CaptureStrategy {

    public final boolean isPublic;
    public final String authority;
    public final String directory;

    public CaptureStrategy(boolean isPublic, String authority, String directory) {
        this.isPublic = isPublic;
        this.authority = authority;
        this.directory = directory;
    }
}
