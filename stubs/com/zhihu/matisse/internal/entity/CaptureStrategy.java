// Stand-in for the matisse library's CaptureStrategy (not served): where camera captures would be saved. Every
// caller turns capture off, so the Matisse stand-in never reads it.
package com.zhihu.matisse.internal.entity;

public class CaptureStrategy {

    public CaptureStrategy(boolean isPublic, String authority, String directory) {
    }
}
