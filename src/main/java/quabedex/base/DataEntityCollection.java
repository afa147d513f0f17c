package quabedex.base;

import java.util.ArrayList;

/** Named values, e.g. the placeholders a template is filled with. */
public class DataEntityCollection extends ArrayList<DataEntity> {
}
