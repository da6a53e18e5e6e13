package app.graph.cluster;

import app.graph2.DefaultReader;
import app.graph2.Reader;

/**
 * The layerer of the upward planarizer ({@link EdgeClassifier}): holds a node back while it has
 * incoming edges that the classifier marks 1 and whose sources are not yet taken, except edges
 * that the filter flags (the costly ones), which hold nothing back.
 */
class PortConstraintSource extends RankedSelector {

    private Reader classifier;
    private Reader filter;

    PortConstraintSource() {
        // The reader looks the fields up on every call, so the setters still take effect after
        // construction.
        setEdgeClassifier(new DefaultReader() {
            @Override
            public int readInt(Object edge) {
                // Without a classifier every edge reads 0, and so does every edge the filter
                // flags; neither holds a node back.
                if (classifier == null || filter != null && filter.readBoolean(edge)) {
                    return 0;
                }
                return classifier.readInt(edge);
            }
        });
    }

    void setClassifier(Reader classifier) {
        this.classifier = classifier;
    }

    void setFilter(Reader filter) {
        this.filter = filter;
    }
}
