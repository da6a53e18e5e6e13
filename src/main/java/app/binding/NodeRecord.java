package app.binding;

import A.A.A.properties.AccessMode;
import app.util.QueryIterable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 *   Node type with a parent record and child records.
 * */
public interface NodeRecord extends LabelNode
{


    //region info

    @Nullable NodeRecord getParentRecord();


    // region Content

    @app.properties.Binding(access = AccessMode.CONTENT)
    @Nonnull QueryIterable<NodeRecord> getRecordSet();
    // endregion

    //endregion
}
