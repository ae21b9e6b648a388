package org.obmeto.firechat;

/**
 * This module has no binding layouts either, so it maps nothing, like buddyutils' mapper.
 */
public class DataBinderMapperImpl extends org.obmeto.buddyutils.DataBinderMapperImpl {
}
