package android.databinding;

/**
 * Loaded by name by the data binding library; joins the app's mapper into the merged mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new ch.talvatro.app.DataBinderMapperImpl());
  }
}
