/*
 * Builds the application's main scene on an FXML-defined root pane. It finds its layout panes by
 * fixed child positions, loads the toolbar, view tabs and export pane from FXML into them, and
 * wires drag-and-drop, undo/redo shortcuts and a scene-wide mouse-move filter. Files that are
 * dropped or restored from command-line arguments go through createJobs, which shows an import
 * progress dialog whose callback adds the resulting jobs to the view tabs. Toolbar queries and the
 * player stop, resume and dispose calls resolve through the view tabs to the active jobs view or
 * to the advanced view's open editor.
 */
package np.app.fixflick;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import np.app.fixflick.control.ExportPane;
import np.app.fixflick.control.IEditor;
import np.app.fixflick.control.IToolbarDataProvider;
import np.app.fixflick.control.ImportProgressDialog;
import np.app.fixflick.control.JobsView;
import np.app.fixflick.control.JobsViewAdvanced;
import np.app.fixflick.control.Toolbar;
import np.app.fixflick.control.ViewTabs;

import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.files.FileTools;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.IDragDropEventHandler;
import org.op.tools.fx.controls.popover.IMouseMove;
import org.op.tools.logging.Logger;
import org.op.tools.observers.Delegs;
import org.op.video.job.Job;

public class RootScene extends Scene implements IMouseMove, IToolbarDataProvider
{
	protected Toolbar toolbar;

	private ViewTabs viewTabs;
	private ExportPane exportPane;

	/**
	 * Read by handleDragDropped to ignore file drops while a modal dialog is open; volatile so the
	 * value written by the synchronized setter is seen by other threads.
	 */
	private volatile boolean isShowingModalDialog = false;
	
	protected final Pane rootPane;
	private Pane fxBottomPane;
	private Pane fxTopPaneFront;
	private Pane fxTopPaneBack;
	protected Pane fxOverlayPane;

	/**
	 * Each non-null observer gets the scene-relative X and Y of every mouse move, in the order the
	 * observers were added.
	 */
	private final ArrayList<Delegs.DoubleDoubleObserver> mouseMoveObservers = new ArrayList<>();
	
	/**
	 * When set, it takes over dropped events completely, so the modal check and the default
	 * consume step are skipped.
	 */
	private IDragDropEventHandler dragDropHandleOverride = null;
	
	public RootScene(Parent root)
	{
		super(root);
		// The root must be a Pane, and initControls further relies on its exact nested child
		// layout.
		this.rootPane = (Pane)root;
		
		initDragDrop();
		initControls();
		initKeyPress();
		initEventFilters();
	}
	
	public void addObserver(Delegs.DoubleDoubleObserver doubleDoubleObserver)
	{
		this.mouseMoveObservers.add(doubleDoubleObserver);
	}
	
	/**
	 * An empty list does nothing; otherwise the dialog's Runnable reads its jobs and adds them to
	 * the view tabs only when the list is not null.
	 */
	public void createJobs(List<File> draggedFiles)
	{
		if(draggedFiles.size() > 0)
		{
			FxRootControl fxrc = FxTools.load(AppFace.get().getFxml("ImportProgressDialog"));
			final ImportProgressDialog ipd = (ImportProgressDialog)fxrc.controller;
			
			ipd.setFiles(draggedFiles);
			
			ipd.show(fxrc, JavaApplication.getLabel("importing"), false, new Runnable()
			{
				@Override
				public void run()
				{
					List<Job> jobs = ipd.getJobs();
					
					if(null != jobs)
					{
						viewTabs.addJobs(jobs);
					}
				}
				
			});
		}
		
	}
	
	public void disposePlayers()
	{
		if( null != this.viewTabs && null != this.viewTabs.getAdvancedView().getOpenEditor())
		{
			this.viewTabs.getAdvancedView().getOpenEditor().dispose();
		}
	}
	
	/**
	 * Only an advanced jobs view has an open editor, so any other active view yields null.
	 */
	@Override
	public IEditor getActiveEditor()
	{
		JobsView activeJobsview = this.getActiveJobsview();
		
		if(activeJobsview instanceof JobsViewAdvanced)
		{
			return ((JobsViewAdvanced)activeJobsview).getOpenEditor();
		}
		
		return null;
	}
	
	public JobsView getActiveJobsview()
	{
		return this.viewTabs.getActiveJobsview();
	}
	
	public ObservableList<Job> getAllJobs()
	{
		return viewTabs.getAllJobs();
	}
	
	public ExportPane getExportPane()
	{
		return exportPane;
	}
	
	public Pane getOverlayPane()
	{
		return fxOverlayPane;
	}
	
	public Pane getRootPane()
	{
		return rootPane;
	}
	
	public Scene getScene()
	{
		return this;
	}
	
	/**
	 * In the advanced view this is the job shown in the open editor's filters panel; in other
	 * views it is the first selected job.
	 */
	@Override
	public Job getSelectedJobForCopy()
	{
		JobsView activeJobsview = this.getActiveJobsview();
		
		if(activeJobsview instanceof JobsViewAdvanced)
		{
			return ((JobsViewAdvanced)activeJobsview).getOpenEditor().getFiltersPanel().getJob();
		}
		
		return activeJobsview.getSelectedJobs().get(0);
	}
	
	public ObservableList<Job> getSelectedJobs()
	{
		return viewTabs.getSelectedJobs();
	}
	
	@Override
	public List<Job> getSelectedJobsForPasteReset()
	{
		return this.getActiveJobsview().getSelectedJobs();
	}
	
	public Stage getStage()
	{
		return (Stage)this.getWindow();
	}
	
	public Toolbar getToolbar()
	{
		return toolbar;
	}
	
	public ViewTabs getViewTabs()
	{
		return viewTabs;
	}
	
	/**
	 * While a modal dialog is showing, the drop is neither marked complete nor consumed here.
	 */
	private void handleDragDropped(DragEvent event)
	{
		if(! isShowingModalDialog())
		{
			Dragboard db = event.getDragboard();
			boolean success = false;
			
			if(db != null && db.hasFiles())
			{
				success = true;
				
				// Sorting and job creation are deferred with runLater, so the drop is reported as
				// complete before the import dialog opens.
				final List<File> draggedFiles = db.getFiles();
					
				Platform.runLater(new Runnable()
				{
					@Override
					public void run()
					{
						FileTools.sortByName(draggedFiles);
						createJobs(draggedFiles);
					}
				});
			}
			
			event.setDropCompleted(success);
			event.consume();
		}
	}
	
	private void handleKeyEvent(Event event)
	{
		if(event instanceof KeyEvent)
		{
			KeyEvent ke = (KeyEvent)event;
			
			// Ctrl or Cmd with Z undoes and with Y redoes; any combination that includes Alt is
			// ignored.
			if((ke.isControlDown() || ke.isMetaDown()) && ! ke.isAltDown() && ke.getEventType().equals(KeyEvent.KEY_PRESSED))
			{
				if(ke.getCode() == KeyCode.Z)
				{
					JavaApplication.getApp().getUndoRedo().undo();
				}
				else if(ke.getCode() == KeyCode.Y)
				{
					JavaApplication.getApp().getUndoRedo().redo();
				}
			}
		}
	}
	
	/**
	 * Expected layout: root child 0 is a StackPane holding the overlay pane and a VBox, the VBox
	 * holds an HBox then the bottom pane, and the HBox's first child is a StackPane with the front
	 * and back top panes.
	 */
	protected void initControls()
	{
		StackPane sp = (StackPane)this.rootPane.getChildren().get(0);
		this.fxOverlayPane = (Pane)sp.getChildren().get(0);
		VBox vbox = (VBox)sp.getChildren().get(1);
		this.fxBottomPane = (Pane)vbox.getChildren().get(1);
		StackPane stack = (StackPane)((HBox)vbox.getChildren().get(0)).getChildren().get(0);
		this.fxTopPaneFront = (Pane)stack.getChildren().get(0);
		this.fxTopPaneBack = (Pane)stack.getChildren().get(1);
		
		Pane toolbar = initToolbar();
		this.fxTopPaneFront.getChildren().add(toolbar);
		
		Pane views = initControlsViewTabs();
		this.fxTopPaneBack.getChildren().add(views);
		
		// Must come after initControlsViewTabs, because the export pane is seeded from
		// getSelectedJobs, which reads viewTabs.
		Pane exportPane = initControlsExportPane();
		this.fxBottomPane.getChildren().add(exportPane);
		
		// Keeps the toolbar layer above the view tabs and puts the overlay behind the main VBox
		// until something raises it.
		this.fxTopPaneFront.toFront();
		fxOverlayPane.toBack();
	}

	protected Pane initControlsExportPane()
	{
		FxRootControl fxrc = FxTools.load(AppFace.get().getFxml("ExportPane"));

		AnchorPane ePane = (AnchorPane)fxrc.root;
		this.exportPane = (ExportPane)fxrc.controller;
		this.exportPane.setRootScene(this);
		// The large maximum width lets the pane stretch together with the ALWAYS horizontal grow.
		this.exportPane.setMaxWidth(50000);
		this.exportPane.updateSelectedItems(this.getSelectedJobs());
		HBox.setHgrow(ePane, Priority.ALWAYS);

		return ePane;
	}

	private Pane initControlsViewTabs()
	{
		FxRootControl fxrc = FxTools.load(AppFace.get().getFxml("ViewTabs"));
		this.viewTabs = (ViewTabs)fxrc.controller;

		Pane vtpane = (Pane)fxrc.root;
		// Pinning the minimum height to the preferred height stops the tabs from being squeezed
		// vertically.
		vtpane.setMinHeight( vtpane.getPrefHeight());
		HBox.setHgrow(vtpane, Priority.ALWAYS);

		return vtpane;
	}
	
	private void initDragDrop()
	{
		this.setOnDragOver(new EventHandler<DragEvent>() 
		{
			@Override
			public void handle(DragEvent event) 
			{
				try
				{
					Dragboard db = event.getDragboard();
					
					if(db != null && db.hasFiles()) 
					{
						// Only drags that carry files are accepted, and only as COPY; other drags
						// are consumed and cannot be dropped.
						event.acceptTransferModes(TransferMode.COPY);
					} 
					else 
					{
						event.consume();
					}
				}
				catch(Exception ex)
				{
					JavaApplication.log(ex);
					event.consume();
				}
			}
		});

		this.setOnDragDropped(new EventHandler<DragEvent>() 
		{
            @Override
			public void handle(DragEvent event) 
			{
            	// The override gets the raw event, so it must mark the drop complete and consume
            	// it itself.
            	if(null != dragDropHandleOverride)
            	{
            		dragDropHandleOverride.handleDragDropped(event);
            	}
            	else
            	{
	                try 
	                {
	                	handleDragDropped(event);
	                } 
	                catch (Exception ex) 
	                {
	                	JavaApplication.log(ex);
	                } 
	                finally 
	                {
	                    event.consume();
	                }
            	}
            }
        });
	}
	
	private void initEventFilters()
	{
		// A filter runs in the capture phase, so observers see every move even when a child node
		// consumes the event.
		this.addEventFilter(MouseEvent.MOUSE_MOVED, new EventHandler<MouseEvent>() 
		{
        	@Override
			public void handle(MouseEvent mouseEvent) 
			{
        		triggerMouseMoved(mouseEvent);
			}
		});
	}

	private void initKeyPress()
	{
        this.setOnKeyPressed(new EventHandler<Event>()
        {
        	@Override
			public void handle(Event event)
            {
            	handleKeyEvent(event);
            }
        });
	}
	
	/**
	 * The scene is passed both as the toolbar's root scene and as its data provider for the copy
	 * and paste/reset job queries.
	 */
	protected Pane initToolbar()
	{
		FxRootControl fxrc = FxTools.load(AppFace.get().getFxml("Toolbar"));

		this.toolbar = (Toolbar)fxrc.controller;
		this.toolbar.setRootScene(this);
		this.toolbar.setDataProvider(this);

		Pane toolbarPane = (Pane)fxrc.root;
		toolbarPane.setMinHeight( toolbarPane.getPrefHeight());
		HBox.setHgrow(toolbarPane, Priority.ALWAYS);

		return toolbarPane;
	}

	public boolean isShowingModalDialog()
	{
		return isShowingModalDialog;
	}
	
	/**
	 * Command-line arguments are turned into a file list by JobsListRestore; any exception,
	 * including one from createJobs, is logged and not rethrown.
	 */
	public void loadFilesList(String[] commandLineArgs)
	{
		try
		{
			JobsListRestore jlr = new JobsListRestore();
			List<File> files = jlr.getFilesList(commandLineArgs);
			
			this.createJobs(files);
		}
		catch(Exception ex)
		{
			Logger.getLogger().log(ex);
		}
	}
	
	/**
	 * Each link from viewTabs to the open editor is null-checked, so this is a no-op before the
	 * controls exist or when no editor is open.
	 */
	public void resumePlayers()
	{
		if(null != this.viewTabs 
			&& null != this.viewTabs.getAdvancedView() 
			&& null != this.viewTabs.getAdvancedView().getOpenEditor())
		{
			this.viewTabs.getAdvancedView().getOpenEditor().resume();
		}
	}
	
	public void setDragDropHandleOverride(IDragDropEventHandler dropHandler)
	{
		this.dragDropHandleOverride = dropHandler;
	}
	
	public synchronized void setShowingModalDialog(boolean isShowingModalDialog)
	{
		this.isShowingModalDialog = isShowingModalDialog;
	}
	
	public void stopPlayers()
	{
		if(null != this.viewTabs 
				&& null != this.viewTabs.getAdvancedView() 
				&& null != this.viewTabs.getAdvancedView().getOpenEditor())
		{
			this.viewTabs.getAdvancedView().getOpenEditor().stop();
		}
	}
	
	/**
	 * Observers must not be added from inside a callback, because changing the list while the
	 * for-each loop walks it makes its iterator throw ConcurrentModificationException.
	 */
	private void triggerMouseMoved(MouseEvent mouseEvent)
	{
    	for(Delegs.DoubleDoubleObserver obs : this.mouseMoveObservers)
    	{
	       	if(null != obs)
	       	{
	           	obs.invoke(mouseEvent.getX(), mouseEvent.getY());
	       	}
    	}
	}
}
