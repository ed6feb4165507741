// Stand-in for the matisse library's GlideEngine (not served): the thumbnail loader of matisse's own gallery.
// The Matisse stand-in opens the system picker, which draws its own thumbnails, so this has nothing to do.
package com.zhihu.matisse.engine.impl;

public class GlideEngine {
}
