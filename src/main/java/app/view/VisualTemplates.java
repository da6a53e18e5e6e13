package app.view;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.KeyStroke;

/**
 * The shared defaults of the view: the registry of visual templates (keyed by {@link Anchor}
 * and the like, empty until an application puts its templates in), and the localized texts and
 * key strokes of the actions from {@link ActionResources}.
 */
public final class VisualTemplates
{
  private static final Map<Object, Object> TEMPLATES = new HashMap<>();
  private static final Map<String, String> TEXTS = new HashMap<>();

  private VisualTemplates()
  {
  }

  /**
   * The template registry; callers use their own template when none is registered.
   */
  @Nonnull
  public static Map<Object, Object> getVisualTemplates()
  {
    // The live map is returned, so templates the application puts in are seen by every caller.
    return TEMPLATES;
  }

  /**
   * The same registry as {@link #getVisualTemplates()}.
   */
  @Nonnull
  public static Map<Object, Object> getDefaults()
  {
    return TEMPLATES;
  }

  /**
   * The text stored under the key (for example "SetParent.UndoName"), or the key itself when
   * there is none.
   */
  @Nonnull
  public static String getLocalizedString(@Nonnull String key)
  {
    String text = texts().get(key);
    return text != null ? text : key;
  }

  /**
   * The key strokes of an action, read from the entry "&lt;key&gt;Key" (strokes separated by ';',
   * such as "Shortcut+C;Ctrl+Insert"); null when the action has none.
   */
  @Nullable
  public static List<KeyStroke> getKeyStrokes(@Nonnull String key)
  {
    String definition = texts().get(key + "Key");
    if (definition == null)
    {
      return null;
    }
    KeyStrokeParser parser = new KeyStrokeParser();
    List<KeyStroke> strokes = new ArrayList<>();
    // Blank parts, such as one after a trailing ';', are skipped. Parts the parser does not turn
    // into a KeyStroke are dropped silently. The list may therefore be empty, but it is not null
    // once the entry exists.
    for (String part : definition.split(";"))
    {
      if (!part.trim().isEmpty())
      {
        Object stroke = parser.parseDefault(part.trim());
        if (stroke instanceof KeyStroke)
        {
          strokes.add((KeyStroke) stroke);
        }
      }
    }
    return strokes;
  }

  /**
   * Synchronized so that concurrent first callers fill the map only once. Filling happens lazily
   * on the first lookup. If populate adds nothing, every later call tries again.
   */
  private static synchronized Map<String, String> texts()
  {
    if (TEXTS.isEmpty())
    {
      ActionResources.INSTANCE.populate(TEXTS);
    }
    return TEXTS;
  }
}
