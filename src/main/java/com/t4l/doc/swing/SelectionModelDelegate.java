package com.t4l.doc.swing;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.tree.VectorSelectableNode;

import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Forwards every selection call to the selection model of whichever document editor is active at
 * call time, so its answers follow the active document without re-registering.
 */
public class SelectionModelDelegate implements SelectionModel
{

  ApplicationFrame appFrame;
  
  public SelectionModelDelegate( ApplicationFrame appFrame )
  {
    this.appFrame = appFrame;
  }
  
  
  /**
   * Message carried by the NullPointerException that the mutating methods throw when no document
   * editor is active.
   */
  String NO_SELECTION_MODEL = "There was no selection model available.";
  
  Vector listeners = new Vector();
  Vector preListeners = new Vector();
  
  /**
   * Listeners run in the order they were added. Each gets its own event with the frame as source,
   * and a throwing listener is logged so the rest still run.
   */
  public void fireListeners()
  {
    for ( int i = 0; i < listeners.size(); ++i )
    {
      ChangeListener l = (ChangeListener)listeners.get( i );
      try
      {
        l.stateChanged( new ChangeEvent( appFrame ) );
      }
      catch ( Throwable e )
      {
        e.printStackTrace();
      }
    }
  }
  
  public void firePreListeners()
  {
    for ( int i = 0; i < preListeners.size(); ++i )
    {
      ChangeListener l = (ChangeListener)preListeners.get( i );
      try
      {
        l.stateChanged( new ChangeEvent( appFrame ) );
      }
      catch ( Throwable e )
      {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Add a listener that listens for when the selection
   * has changed.
   * @param l
   */
  public void addChangeListener( ChangeListener l )
  {
    if ( !listeners.contains( l ) )
    {
      listeners.add( l );
    }
  }
  
  /**
   * Returns the size of the selection model
   * @return The size of the selection model
   */
  public int getSelectionSize()
  {
    SelectionModel m = getInnerSelectionModel();
    if ( m != null )
    {
      return m.getSelectionSize();
    }
    else
    {
      return 0;
    }
  }

  public void removeChangeListener( ChangeListener l )
  {
    listeners.remove( l );
  }
  
  /**
   * Registered on every inner model, so changes from any of them reach this delegate's listeners.
   * The self-check skips this listener if it was ever added to its own list, which would otherwise
   * recurse without end.
   */
  ChangeListener innerChangeListener = new ChangeListener()
  {
    public void stateChanged( ChangeEvent e )
    {
      for ( int i = 0; i < listeners.size(); ++i )
      {
        try
        {
          ChangeListener l = (ChangeListener)listeners.get( i );
          if ( l != innerChangeListener )
          {
            l.stateChanged( e );
          }
        }
        catch ( Throwable t )
        {
          t.printStackTrace();
        }
      }
    }
  };
  
  /**
   * Does for pre-change listeners what innerChangeListener does for change listeners, with the
   * same self-check against recursion.
   */
  ChangeListener innerPreChangeListener = new ChangeListener()
  {
    public void stateChanged( ChangeEvent e )
    {
      for ( int i = 0; i < preListeners.size(); ++i )
      {
        try
        {
          ChangeListener l = (ChangeListener)preListeners.get( i );
          if ( l != innerPreChangeListener )
          {
            l.stateChanged( e );
          }
        }
        catch ( Throwable t )
        {
          t.printStackTrace();
        }
      }
    }
  };
  
  /**
   * get the selection model for the currently active document
   */
  private SelectionModel getInnerSelectionModel()
  {
    DocumentEditor docEditor = appFrame.getDocumentManager().getSelectedDocumentEditor();
    if ( docEditor == null )
    {
      return null;
    }
    return docEditor.getSelectionModel();
  }
  
  /**
   * Models are hooked up once each, so a repeated call does not add the inner listeners twice and
   * double every event. There is no matching removal, so registered models stay referenced.
   */
  Vector registeredModels = new Vector();
  public void addSelectionModel( SelectionModel model )
  {
    if ( registeredModels.contains( model ) )
    {
      return;
    }
    
    // Pre-change listener is attached after the change listener. Both are attached before the
    // model is recorded as registered.
    model.addChangeListener( innerChangeListener );
    model.addPreChangeListener( innerPreChangeListener );
    
    registeredModels.add( model );
  }
  
  /**
   * Check to see if the selection model contains
   * the specified objects
   */
  public boolean contains(Object[] objects)
  {
    SelectionModel m = getInnerSelectionModel();
    if ( m != null )
    {
      return m.contains( objects );
    }
    else
    {
      return false;
    }
  }

  /**
   * Sets the selected objects of the current document's selection model
   */
  public boolean setSelection( Object[] objects )
  {
    SelectionModel m = getInnerSelectionModel();
    if ( m != null )
    {
      return m.setSelection( objects );
    }
    else
    {
      throw new NullPointerException( NO_SELECTION_MODEL );
    }
  }

  /**
   * Returns the focii of the selection model
   * @return Array of nodes that are focuses of the selection model
   */
  public Object[] getSelection()
  {
    SelectionModel m = getInnerSelectionModel();
    if ( m != null )
    {
      return m.getSelection();
    }
    else
    {
      return new Object[0];
    }
  }

  /**
   * Returns the leaf nodes of the selection model
   * @return Array of nodes that are at the leaf level
   */
  public VectorSelectableNode[] getLeafObjects()
  {
    SelectionModel m = getInnerSelectionModel();
    if ( m != null )
    {
      return m.getLeafObjects();
    }
    else
    {
      return new VectorSelectableNode[0];
    }
  }

  public Object getLeadingSelection()
  {
    SelectionModel m = getInnerSelectionModel();
    if ( m != null )
    {
      return m.getLeadingSelection();
    }
    else
    {
      return null;
    }
  }
  
  /**
   * Set the object that represents the current focus within
   * this selection model
   * @param object
   */
  public boolean setLeadingSelection(Object object)
  {
    SelectionModel m = getInnerSelectionModel();
    if ( m != null )
    {
      return m.setLeadingSelection( object );
    }
    else
    {
      throw new NullPointerException( NO_SELECTION_MODEL );
    }
  }
  
  /**
   * Adds the objects to the current document's selection model
   * @param objects
   */
  public void addObjects(Object[] objects)
  {
    SelectionModel m = getInnerSelectionModel();
    if ( m != null )
    {
      m.addObjects( objects );
    }
    else
    {
      throw new NullPointerException( NO_SELECTION_MODEL );
    }
  }
  
  public void removeObjects(Object[] objects)
  {
    SelectionModel m = getInnerSelectionModel();
    if ( m != null )
    {
      m.removeObjects( objects );
    }
    else
    {
      throw new NullPointerException( NO_SELECTION_MODEL );
    }
  }
  
  public void addPreChangeListener(ChangeListener l)
  {
    if ( !preListeners.contains( l ) )
    {
      preListeners.add( l );
    }
  }
  
  public void removePreChangeListener(ChangeListener l)
  {
    preListeners.remove( l );
  }
  
}
