/*
 * Supplies the display names, key strokes, undo and redo names and dialog texts for the control's
 * actions as string pairs. These come either from a ResourceBundle the caller chooses or from a
 * built-in table. A caller first stores a bundle through setBundle or loadBundle; populate then
 * copies the entries of that bundle into a map the caller passes in, or those of the built-in
 * table when no bundle is set. populate does its work at most once per instance, guarded by the
 * populated flag. After that the setters still replace the bundle but return false, because the
 * map is already filled.
 */
package app.view;

import app.util.Attributes;

import app.graph2.SlotNode;
import java.util.Enumeration;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Holds the resources for the actions of the control.
 */
public class ActionResources {

    /**
     * The shared instance that callers reach the bundle and the populated flag through, since the
     * constructor is private; the field is public and not final, so other code can assign a
     * different value to it.
     */
    public static ActionResources INSTANCE = new ActionResources();

    /**
     * Set to true by the first populate call and never cleared by this class, so every later
     * populate returns at once and both setters return false from then on.
     */
    private boolean populated;
    /**
     * The bundle stored by setBundle or loadBundle; it stays null until one of them stores a
     * bundle, and while it is null populate takes its entries from the built-in table instead.
     */
    private ResourceBundle bundle;

    /**
     * Private, so INSTANCE holds the only object this class creates itself.
     */
    private ActionResources() {
    }

    /**
     * Gets the resources for the Actions of the control.
     */
    @Attributes(nullable = false, required = true)
    public ResourceBundle getBundle() {
        // Returns the field directly, so the result is null until setBundle or loadBundle has
        // stored a bundle.
        return bundle;
    }

    /**
     * Sets the resources for the actions filled in by {@link #populate(java.util.Map)}.
     * @see #loadBundle(String, java.util.Locale, java.lang.ClassLoader)
     * @param value The ResourceBundle to use.
     * @return <code>true</code> when this call has direct influence on the resources contained in the control;
     * <code>false</code> if the Action resources have already been loaded and this call has no effect.
     */
    public
    @Attributes(nullable = false, required = true)
    boolean setBundle(ResourceBundle value) {
        // The bundle is replaced even after populate has run, so getBundle then returns the new
        // value while the map filled earlier still holds the old entries.
        this.bundle = value;
        // True only while populate has not yet run, that is, while the stored bundle can still
        // reach the map.
        return !populated;
    }

    /**
     * Loads the resources for the actions filled in by {@link #populate(java.util.Map)}.
     * @param baseName the base name of the resources.
     * @param locale the locale to use. This parameter may be <code>null</code>, in which case the current
     * default locale is used.
     * @param loader the class loader to load the resources with. This parameter may be <code>null</code>,
     * in which case the class loader of this class is used.
     * @return <code>true</code> when this call has direct influence on the resources contained in the control;
     * <code>false</code> if the Action resources have already been loaded and this call has no effect.
     */
    @Attributes(nullable = false, required = true)
    public boolean loadBundle(String baseName, Locale locale, ClassLoader loader) {
        boolean isDevelopmentMode = Canvas.isDevelopmentMode();
        if (baseName == null) {
            // Clearing the field means a later populate falls back to the built-in table.
            bundle = null;
            if (isDevelopmentMode) {
                bundle = ResourceBundle.getBundle(
                        baseName,
                        locale == null ? Locale.getDefault() : locale,
                        loader == null ? getClass().getClassLoader() : loader);
            }
        } else {
            // Null locale and loader arguments are replaced by the default locale and this class's
            // loader before the lookup. If no bundle exists for the base name,
            // ResourceBundle.getBundle throws MissingResourceException before the assignment
            // happens, so the field keeps its previous value.
            bundle = ResourceBundle.getBundle(
                    baseName,
                    locale == null ? Locale.getDefault() : locale,
                    loader == null ? getClass().getClassLoader() : loader);
        }
        // Same result rule as setBundle: only a call made before the first populate returns true.
        return !populated;
    }

    /**
     * Gets a simple {@link java.util.ResourceBundle}
     * instance which holds the default resources used by {@link #populate(java.util.Map)}.
     */
    @Attributes(nullable = false, required = true)
    public final ResourceBundle getDefaultBundle() {
        // Each call builds a new table through getDefaultContents and a new bundle around it, so
        // two calls return distinct objects that share no array.
        return new ContentsBundle(getDefaultContents());
    }

    /**
     * Fills the caller's map with action resources at most once per instance; it is
     * package-private, so only code in app.view can call it. Entries go in through Map.put, so a
     * key already in the map gets the new text and other keys are left alone.
     */
    void populate(Map<String, String> actionDefinitions) {
        boolean isDevelopmentMode = Canvas.isDevelopmentMode();
        if (populated) {
            return;
        }
        // The flag is set before any entry is copied, so if copying throws, a second call still
        // returns without trying again.
        populated = true;

        // This local shadows the field but holds the same object, since getBundle returns the
        // field unchanged.
        ResourceBundle bundle = getBundle();
        if (bundle == null) {
            // Each row of the built-in table is a pair, with the key in v[0] and the text in v[1].
            // The key Unavailable appears twice with the same text, so its second put leaves the
            // map as it was.
            for (String[] v : getDefaultContents()) {
                actionDefinitions.put(v[0], v[1]);
                if(isDevelopmentMode) {
                    return;
                }
            }
            if(!isDevelopmentMode) {
                return;
            }
        }

        // ResourceBundle.getKeys also yields keys that the bundle inherits from its parent
        // bundles, so inherited texts are copied as well; getString throws ClassCastException for
        // a key whose value is not a String.
        for (Enumeration<String> e = bundle.getKeys(); e.hasMoreElements();) {
            String key = e.nextElement();
            actionDefinitions.put(key, bundle.getString(key));
            if(isDevelopmentMode) {
                break;
            }
        }
    }

    /**
     * Presents a fixed two-dimensional array as a ResourceBundle. ListResourceBundle calls
     * getContents when it first needs its lookup table and puts the rows into a map, so for a
     * repeated key the later row wins.
     */
    private static final class ContentsBundle extends ListResourceBundle {

        /**
         * Held by reference, so the bundle reads the same array that was passed in.
         */
        final String[][] contents;

        ContentsBundle(String[][] contents) {
            this.contents = contents;
        }

        @Override
        protected Object[][] getContents() {
            // Returns the stored array itself; each row must hold a String key at index 0 and its
            // value at index 1, as ListResourceBundle expects.
            return contents;
        }
    }

    /**
     * Builds a new array on each call. Plain names map to display texts, names ending in Key map
     * to key strokes, and names ending in .UndoName or .RedoName map to the labels for undo
     * history. The method is package-private and not final, so a subclass in app.view can override
     * it, which changes what both populate and getDefaultBundle return.
     */
    String[][] getDefaultContents() {
        boolean releaseMode = Canvas.isReleaseMode();
        // A key-stroke value may list several alternatives separated by semicolons, for example
        // Shortcut+C;Ctrl+Insert for CopyKey. A file-dialog filter alternates a description and a
        // pattern separated by bars, for example GraphML Files|*.graphml followed by XML
        // Files|*.xml.
        String[][] res = {
                {"CopyKey", "Shortcut+C;Ctrl+Insert"},
                {"Copy", "Copy"},
                {"Cut", "Cut"},
                {"CutKey", "Shortcut+X;Shift+Delete"},
                {"DecreaseZoom", "Zoom Out"},
                {"Delete", "Delete"},
                {"DeleteKey", "Delete"},
                {"ExtendSelectionDown", "Extend Selection Down"},
                {"ExtendSelectionDownKey", "Shift+Down"},
                {"ExtendSelectionLeft", "Extend Selection Left"},
                {"ExtendSelectionLeftKey", "Shift+Left"},
                {"ExtendSelectionRight", "Extend Selection Right"},
                {"ExtendSelectionRightKey", "Shift+Right"},
                {"ExtendSelectionUp", "Extend Selection Up"},
                {"ExtendSelectionUpKey", "Shift+Up"},
                {"SelectToPageUp", "Extend Selection To Parent"},
                {"SelectToPageUpKey", "Shift+page_up"},
                {"SelectToPageDown", "Extend Selection To Child"},
                {"SelectToPageDownKey", "Shift+page_down"},
                {"FitContent", "Fit Content"},
                {"IncreaseZoom", "Zoom In"},
                {"MoveDown", "Move Down"},
                {"MoveDownKey", "Down"},
                {"MoveFocusBackward", "Move Focus Backward"},
                {"MoveFocusBackwardKey", "Shortcut+Left"},
                {"MoveFocusDown", "Move Focus Down"},
                {"MoveFocusDownKey", "Shortcut+Down"},
                {"MoveFocusForward", "Move Focus Forward"},
                {"MoveFocusForwardKey", "Shortcut+Right"},
                {"MoveFocusUp", "Move Focus Up"},
                {"MoveFocusUpKey", "Shortcut+Up"},
                {"MoveFocusPageUp", "Move Focus To Parent"},
                {"MoveFocusPageUpKey", "Shortcut+page_up"},
                {"MoveFocusPageDown", "Move Focus To Child"},
                {"MoveFocusPageDownKey", "Shortcut+page_down"},
                {"MoveLeft", "Move Left"},
                {"MoveLeftKey", "Left"},
                {"MoveRight", "Move Right"},
                {"MoveRightKey", "Right"},
                {"MoveToPageDown", "Move Page Down"},
                {"MoveToPageDownKey", "page_down"},
                {"MoveToPageUp", "Move Page Up"},
                {"MoveToPageUpKey", "page_up"},
                {"MoveUp", "Move Up"},
                {"MoveUpKey", "Up"},
                {"New", "New"},
                {"NewKey", "Shortcut+N"},
                {"Open", "Open"},
                {"OpenKey", "Shortcut+O"},
                {"Paste", "Paste"},
                {"PasteKey", "Shortcut+V;Shift+Insert"},
                {"PixelImageExporter.OutOfMemory", "Not enough memory for temporary image."},
                {"Print", "Print"},
                {"PrintJob.Description", "Canvas Contents"},
                {"PrintKey", "Shortcut+P"},
                {"PrintPreview", "PrintPreview"},
                {"PrintPreview.DocumentViewer.Window.Title", "Print Preview"},
                {"PrintPreviewKey", "Shortcut+F2"},
                {"Redo", "Redo"},
                {"RedoKey", "Shortcut+Y;Shortcut+Shift+Z"},
                {"Save", "Save"},
                {"SaveKey", "Shortcut+S"},
                {"SaveAs", "Save As..."},
                {"ScrollPageDown", "Scroll Page Down"},
                {"ScrollPageDownKey", "page_down"},
                {"ScrollPageLeft", "Scroll Page Left"},
                {"ScrollPageRight", "Scroll Page Right"},
                {"ScrollPageUp", "Scroll Page Up"},
                {"ScrollPageUpKey", "page_up"},
                {"SelectAll", "Select All"},
                {"SelectAllKey", "Shortcut+A"},
                {"Unavailable", "Unavailable"},
                {"Undo", "Undo"},
                {"UndoKey", "Shortcut+Z"},
                {"UpdateContentRect", "Update Content Rectangle"},
                {"Zoom", "Zoom"},
                {"AddBend.RedoName", "Add Bend"},
                {"AddBend.UndoName", "Remove Bend"},
                {"AddLabel.RedoName", "Add Label"},
                {"AddLabel.UndoName", "Remove Label"},
                {"AddPort.RedoName", "Add Port"},
                {"AddPort.UndoName", "Remove Port"},
                {"AdjustGroupNodeSize", "Adjust Group Node Size"},
                {"AdjustGroupNodeSize.RedoName", "Adjust Group Node Size"},
                {"AdjustGroupNodeSize.UndoName", "Adjust Group Node Size"},
                {"AdjustGroupNodeSizeKey", "Shortcut+Shift+G"},
                {"BeginEdgeCreation", "Create Edge"},
                {"CollapseGroup", "Collapse Group"},
                {"CollapseGroupKey", "Shortcut+Subtract;Shortcut+Minus"},
                {"CollapseNode.RedoName", "Collapse Node"},
                {"CollapseNode.UndoName", "Expand Node"},
                {"CreateEdge.RedoName", "Add Edge"},
                {"CreateEdge.UndoName", "Remove Edge"},
                {"CreateNode.RedoName", "Add Node"},
                {"CreateNode.UndoName", "Remove Node"},
                {"DeselectAll", "Deselect All"},
                {"DeselectAllKey", "Shortcut+Shift+A"},
                {"DeselectItem", "Deselect Item"},
                {"EditLabel", "Edit Label"},
                {"EditLabelKey", "F2"},
                {"EnterGroup", "Enter Group"},
                {"EnterGroupKey", "Shortcut+Enter"},
                {"ExitGroup", "Exit Group"},
                {"ExitGroupKey", "Shortcut+Back_Space"},
                {"ExpandGroup", "Expand Group"},
                {"ExpandGroupKey", "Shortcut+Add;Shortcut+Plus"},
                {"ExpandNode.RedoName", "Expand Node"},
                {"ExpandNode.UndoName", "Collapse Node"},
                {"FitGraphBounds", "Fit Graph Bounds"},
                {"GroupSelection", "Group Selection"},
                {"GroupSelectionKey", "Shortcut+G"},
                {"Move.RedoName", "Move Items"},
                {"Move.UndoName", "Move Items"},
                {"MoveHandle.RedoName", "Move Handle"},
                {"MoveHandle.UndoName", "Move Handle"},
                {"RemoveBend.RedoName", "Remove Bend"},
                {"RemoveBend.UndoName", "Add Bend"},
                {"RemoveEdge.RedoName", "Remove Edge"},
                {"RemoveEdge.UndoName", "Add Edge"},
                {"RemoveLabel.RedoName", "Remove Label"},
                {"RemoveLabel.UndoName", "Add Label"},
                {"RemoveNode.RedoName", "Remove Node"},
                {"RemoveNode.UndoName", "Add Node"},
                {"RemovePort.RedoName", "Remove Port"},
                {"RemovePort.UndoName", "Add Port"},
                {"SelectItem", "Select Item"},
                {"SetEdgeStyle.RedoName", "Change Edge Style"},
                {"SetEdgeStyle.UndoName", "Change Edge Style"},
                {"SetLabelModelParameter.RedoName", "Change Label Position"},
                {"SetLabelModelParameter.UndoName", "Change Label Position"},
                {"SetLabelStyle.RedoName", "Change Label Style"},
                {"SetLabelStyle.UndoName", "Change Label Style"},
                {"SetLabelText.RedoName", "Change Label Text"},
                {"SetLabelText.UndoName", "Change Label Text"},
                {"SetLocationModelParameter.RedoName", "Change Port Location"},
                {"SetLocationModelParameter.UndoName", "Change Port Location"},
                {"SetNodeStyle.RedoName", "Change Node Style"},
                {"SetNodeStyle.UndoName", "Change Node Style"},
                {"SetParent.RedoName", "Change Parent"},
                {"SetParent.UndoName", "Change Parent"},
                {"SetPorts.RedoName", "Reconnect Edge"},
                {"SetPorts.UndoName", "Reconnect Edge"},
                {"SetPortStyle.RedoName", "Change Port Style"},
                {"SetPortStyle.UndoName", "Change Port Style"},
                {"SetPreferredLabelSize.RedoName", "Change Preferred Label Size"},
                {"SetPreferredLabelSize.UndoName", "Change Preferred Label Size"},
                {"ToggleExpansionState", "Toggle Group State"},
                {"ToggleExpansionStateKey", "Shortcut+Multiply"},
                {"ToggleItemSelection", "Toggle Selection"},
                {"Unavailable", "Unavailable"},
                {"UngroupSelection", "Ungroup Selection"},
                {"UngroupSelectionKey", "Shortcut+U"},
                {"AddLabel", "Add Label"},
                {"AddLabelKey", "Shift+F2"},
                {"SetCurrentItem", "Set Current Item"},
                {"ToggleItemSelectionKey", "Ctrl+Space"},
                {"ZoomToCurrentItem", "Zoom To Current Item"},
                {"OpenFileFailed.Caption", "Error Loading File"},
                {"OpenFileFailed.Message", "There was a problem during the loading of the file."},
                {"SaveFileFailed.Caption", "Error Saving File"},
                {"SaveFileFailed.Message", "There was a problem during the saving of the file."},
                {"GraphComponent.OpenFileDialog.Filter", "GraphML Files|*.graphml|XML Files|*.xml|All files|*.*"},
                {"GraphComponent.OpenFileDialog.Title", "Open Diagram..."},
                {"GraphComponent.SaveFileDialog.DefaultExt", "graphml"},
                {"GraphComponent.SaveFileDialog.Filter", "GraphML Files|*.graphml|XML Files|*.xml|All files|*.*"},
                {"GraphComponent.SaveFileDialog.Title", "Save Diagram..."},
                {"Cut.RedoName", "Redo Cut"},
                {"Cut.UndoName", "Undo Cut"},
                {"DeleteSelection.RedoName", "Redo Delete"},
                {"DeleteSelection.UndoName", "Undo Delete"},
                {"Paste.RedoName", "Redo Paste"},
                {"Paste.UndoName", "Undo Paste"},
                {"AdjustToSizeConstraints.RedoName", "Adjust Node Size"},
                {"AdjustToSizeConstraints.UndoName", "Adjust Node Size"},
                {"NodeDropInputMode.NodeDropped.RedoName", "Add Node"},
                {"NodeDropInputMode.NodeDropped.UndoName", "Remove Node"},
                {"ResizeNode.RedoName", "Resize Node"},
                {"ResizeNode.UndoName", "Resize Node"},
                {"SetLeaf.RedoName", "Convert Back to Group Node"},
                {"SetLeaf.UndoName", "Convert to Normal Node"},
                {"SetNonLeaf.RedoName", "Convert Back to Normal Node"},
                {"SetNonLeaf.UndoName", "Convert to Group Node"},
                {"CreateStripe.RedoName", "CreateStripe"},
                {"CreateStripe.UndoName", "Add Stripe"},
                {"RemoveStripe.RedoName", "Add Stripe"},
                {"RemoveStripe.UndoName", "Remove Stripe"},
                {"ReparentStripe.RedoName", "Reparent Stripe"},
                {"ReparentStripe.UndoName", "Reparent Stripe"},
                {"SetStripeInsets.RedoName", "Change Stripe Insets"},
                {"SetStripeInsets.UndoName", "Change Stripe Insets"},
                {"SetStripeMinimumSize.RedoName", "Change Minimum Stripe Size"},
                {"SetStripeMinimumSize.UndoName", "Change Minimum Stripe Size"},
                {"SetStripeSize.RedoName", "Change Stripe Size"},
                {"SetStripeSize.UndoName", "Change Stripe Size"},
                {"SetStripeStyle.RedoName", "Change Stripe Style"},
                {"SetStripeStyle.UndoName", "Change Stripe Style"},
                {"Duplicate", "Duplicate"},
                {"DuplicateKey", "Shortcut+D"},
                {"ReverseEdge", "Reverse Edge"},
                {"ReverseEdgeKey", "Shortcut+R"},
                {"Raise", "Bring forward"},
                {"Lower", "Send backward"},
                {"ToFront", "Bring to front"},
                {"ToBack", "Send to back"},
        };

        if(!releaseMode) {
            SlotNode.setEnabled(SlotNode.isEnabled());
        }

        return res;

    }

}
