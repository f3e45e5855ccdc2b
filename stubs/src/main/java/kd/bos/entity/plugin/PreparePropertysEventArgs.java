package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the event that names the fields an operation loads. */
public class PreparePropertysEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
