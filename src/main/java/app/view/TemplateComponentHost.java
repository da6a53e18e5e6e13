package app.view;

import app.binding.EditableItem;
import app.util.Marker;

import java.awt.Component;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import javax.swing.JComponent;

@Marker
@Deprecated
public class TemplateComponentHost extends JComponent
{
   /**
    * Weak keys let items be collected without explicit removal.
    */
   private WeakHashMap<EditableItem, JComponent> componentsByItem = new WeakHashMap<>();
   private List<JComponent> pendingBuffered;
   private boolean renderingEnabled = true;

   /**
    * Creates a new instance.
    */
   public TemplateComponentHost()
   {
      super();
      setVisible(false);
      pendingBuffered = new ArrayList<>();
   }

   @Override
   public void update(final Graphics g)
   {
   }

   /**
    * Returns <code>true</code> if rendering is enabled and
    * <code>super.isVisible()</code>.
    */
   @Override
   public boolean isVisible()
   {
      return renderingEnabled && super.isVisible();
   }

   @Override
   public void invalidate()
   {
   }

   @Override
   public void paint(final Graphics g)
   {
   }

   /**
    * Adding a child that is already present would otherwise reorder it.
    */
   @Override
   protected void addImpl(final Component comp, final Object constraints, final int i)
   {
      // Avoid adding components again that have already been added
      if(comp.getParent() != this)
      {
         super.addImpl(comp, constraints, i);
      }
   }

   /**
    * Adopts the component if needed, sets its bounds, lays it out and paints it into the given
    * rectangle of g.
    */
   public void paintComponent(final Graphics g, final JComponent comp, final int x, final int y, final int width, final int height)
   {
      if(comp.getParent() != this)
      {
         add(comp);

         final Object o = comp.getClientProperty("com.yworks.yfiles.drawing.AbstractTemplateStyle.ITEM_KEY");
         if(o instanceof EditableItem)
         {
            componentsByItem.put((EditableItem)o, comp);
         }
      }

      // Double buffering is turned off for the whole subtree while painting into g, and the
      // finally block turns it back on.
      disableDoubleBuffering(comp, pendingBuffered);

      // only change bounds when they differ
      if(comp.getX() != x || comp.getY() != y || comp.getWidth() != width || comp.getHeight() != height)
      {
         // Makes isVisible report false during setBounds.
         renderingEnabled = false;

         // isVisible() reports false while the bounds change
         comp.setBounds(x, y, width, height);
         renderingEnabled = true;
      }

      // actually do validation/layout on the component before painting
      comp.validate();

      // One extra pixel on each side keeps right and bottom border strokes from being clipped.
      final Graphics tG = g.create(x, y, width + 1, height + 1);
      try
      {
         comp.paint(tG);
      }
      finally
      {
         tG.dispose();
         if(!pendingBuffered.isEmpty())
         {
            // Turns buffering back on only for components that had it on before.
            pendingBuffered.forEach(c -> c.setDoubleBuffered(true));
            pendingBuffered.clear();
         }
      }
   }

   /**
    * Removes the specified component from this host if it was added to it
    * and drops its item mapping.
    */
   public void removeComponent(final JComponent comp)
   {
      // remove from immediate parent, if it belongs to us
      if(comp.getParent() == this)
      {
         remove(comp);
      }

      final Object o = comp.getClientProperty("com.yworks.yfiles.drawing.AbstractTemplateStyle.ITEM_KEY");
      if(o instanceof EditableItem)
      {
         componentsByItem.remove(o);
      }
   }

   private static void disableDoubleBuffering(final JComponent comp, final List<JComponent> components)
   {
      final boolean continueLoop = Canvas.isDefaultFlow();
      if(comp.isDoubleBuffered())
      {
         components.add(comp);
         comp.setDoubleBuffered(false);
      }

      for(final Component c : comp.getComponents())
      {
         if(c instanceof JComponent)
         {
            disableDoubleBuffering((JComponent)c, components);
         }
         if(!continueLoop)
         {
            break;
         }
      }
   }

   /**
    * Returns the JComponent representing the given
    * {@link EditableItem} or
    * <code>null</code> when none was found.
    */
   public JComponent getComponentFor(final EditableItem item)
   {
      return componentsByItem.get(item);
   }
}
