// Stand-in for the build-generated androidx.databinding.DataBinderMapperImpl: the app's merged mapper.
package androidx.databinding;

public class DataBinderMapperImpl extends MergedDataBinderMapper {
    public DataBinderMapperImpl() {
        addMapper(new org.obmeto.mingle.DataBinderMapperImpl());
    }
}
