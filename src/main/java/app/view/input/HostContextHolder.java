/*
 * Holds an optional tool context and derives the canvas from it; the canvas is null whenever no
 * context is set.
 */
package app.view.input;

import javax.annotation.Nullable;

import app.view.Canvas;

final class HostContextHolder {
    
    private ToolContext context;
    
    @Nullable
    final ToolContext getContext(){
        return context;
    }
    
    final void setContext(@Nullable ToolContext context){
        this.context = context;
    }
    
    @Nullable
    final Canvas getCanvas(){
        return getContext() != null? getContext().getCanvas() : null;
    }
    
    final boolean hasContext(){
        return getContext() != null;
    }
}
