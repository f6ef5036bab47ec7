package androidx.databinding;

/**
 * The mapper DataBindingUtil looks up by this name: it hands each layout to the app's own
 * mapper (com.raltetec.DataBinderMapperImpl), which also brings in the library's adapters.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.raltetec.DataBinderMapperImpl());
  }
}
