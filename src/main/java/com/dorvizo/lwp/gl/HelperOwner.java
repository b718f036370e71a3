package com.dorvizo.lwp.gl;

/**
 * What owns an EGLHelper: the engine whose surface the helper's GL thread draws on.
 */
interface HelperOwner {
}
