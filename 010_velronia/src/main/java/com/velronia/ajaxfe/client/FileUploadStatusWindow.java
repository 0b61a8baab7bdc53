/*
 * Modal progress popup for uploads that closes only through hide(), never through an outside
 * click. Its nine-by-three grid holds a spinner, then the captions, then the value labels, with a
 * progress bar and an abort button in the last two rows. Callers push text into the labels through
 * the setters, and setPercentCompleteText also resizes the bar. setFileSizeText counts "transfer
 * completed" messages and hides the window at five. setRunning starts a new run by clearing that
 * count and restoring the abort caption, while hide clears the running flag.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;

public class FileUploadStatusWindow extends PopupPanel
{
	UploadAbortHandler abortHandler = null;
	
	// The number of times the size text was set to "transfer completed".
	// Once it reaches five the window hides itself
	private int invalidCount = 0;
	
	Label fileNameLabel = new Label("Initializing...");
	private Label sizeLabel     = new Label();
	private Label transferredLabel = new Label();
	private Label percentLabel = new Label();
	private Label timeElapsedLabel = new Label();
	private Label timeRemainingLabel = new Label();
	private Label transferSpeedLabel = new Label();
	
	private Image progressBar   = new Image("images/memoryBlue.png");
	
	private boolean running = false;
	
	/**
	 * setRunning always resets this button's caption to "Abort".
	 */
	Button abortButton = new Button("Abort");
	
	public FileUploadStatusWindow(UploadAbortHandler abortHandler)
	{
		this.abortHandler = abortHandler;
		
		addStyleName("uploadStatusWindow");
		progressBar.addStyleName("uploadStatusWindowStatusBar");
		
		// With auto-hide off and modal on, clicks outside neither close the popup nor reach the
		// page behind it.
		setAutoHideEnabled(false);
		setModal(true);
		
		Label captFileName        = new Label("File name:");
		Label captSize            = new Label("Size:");
		Label captTransferred     = new Label("Transferred:");
		Label captTimeElapsed     = new Label("Time elapsed:");
		Label captTimeRemaining   = new Label("Time remaining:");
		Label captTransferSpeed   = new Label("Transfer speed:");
		Label captPercentComplete = new Label("Percent complete:");
		
		captFileName.addStyleName("uploadStatusWindowLabel");
		captSize.addStyleName("uploadStatusWindowLabel");
		captTransferred.addStyleName("uploadStatusWindowLabel");
		captPercentComplete.addStyleName("uploadStatusWindowLabel");
		captTimeElapsed.addStyleName("uploadStatusWindowLabel");
		captTimeRemaining.addStyleName("uploadStatusWindowLabel");
		captTransferSpeed.addStyleName("uploadStatusWindowLabel");

		Grid grid = new Grid(9, 3);
		
		grid.setWidget(0, 0, new Image("images/loading.gif"));
		grid.setWidget(0, 1, captFileName);
		grid.setWidget(1, 1, captSize);
		grid.setWidget(2, 1, captTransferred);
		grid.setWidget(3, 1, captTimeElapsed);
		grid.setWidget(4, 1, captTimeRemaining);
		grid.setWidget(5, 1, captTransferSpeed);
		grid.setWidget(6, 1, captPercentComplete);

		grid.setWidget(0, 2, fileNameLabel);
		grid.setWidget(1, 2, sizeLabel);
		grid.setWidget(2, 2, transferredLabel);
		grid.setWidget(3, 2, timeElapsedLabel);
		grid.setWidget(4, 2, timeRemainingLabel);
		grid.setWidget(5, 2, transferSpeedLabel);
		grid.setWidget(6, 2, percentLabel);

		// The bar and button sit in the value column in rows 7 and 8, below the seven caption
		// rows.
		grid.setWidget(7, 2, progressBar);
		grid.setWidget(8, 2, abortButton);

		// 200px matches the bar at 100%, since the bar width is twice the percentage.
		percentLabel.setWidth("200px");
		
		setWidget(grid);
		
		abortButton.addClickHandler(new AbortUploadsClickHandler(this));

		abortButton.setStyleName("dialogButton");
	}
	
	public int getTotalInvalids()
	{
		return invalidCount;
	}
	
	/**
	 * Clearing running here makes isRunning false after both explicit hides and the automatic hide
	 * in setFileSizeText.
	 */
	@Override
	public void hide()
	{
		super.hide();
		running = false;
	}
	
	public void setFileNameText(String text)
	{
		fileNameLabel.setText(text);
	}
	/**
	 * Matching ignores case, and null or any other text leaves the count alone. Once the count
	 * reaches five, every later call hides the window again until setRunning resets it.
	 */
	public void setFileSizeText(String text)
	{
		sizeLabel.setText(text);
		if (text != null && text.equalsIgnoreCase("transfer completed"))
			invalidCount++;
		
		// Close the window automatically after five completed transfers
		if (invalidCount >= 5)
			hide();
	}
	public void setTransferredText(String text)
	{
		transferredLabel.setText(text);
	}
	public void setPercentCompleteText(String text, int percent, String timeElapsed, String timeRemaining, String transferSpeed)
	{
		// The width is percent times two pixels at a fixed 12px height: 37 gives 74x12 and 100
		// gives 200x12.
		progressBar.setPixelSize(percent * 2, 12);

		// Null or blank values show as "Unknown"; the same rule applies to the remaining time and
		// the speed.
		if (timeElapsed == null || timeElapsed.trim().length() == 0)
		{
			timeElapsedLabel.setText("Unknown");
		}
		else
		{
			timeElapsedLabel.setText(timeElapsed);
		}
		
		if (timeRemaining == null || timeRemaining.trim().length() == 0)
		{
			timeRemainingLabel.setText("Unknown");
		}
		else
		{
			timeRemainingLabel.setText(timeRemaining);
		}

		if (transferSpeed == null || transferSpeed.trim().length() == 0)
		{
			transferSpeedLabel.setText("Unknown");
		}
		else
		{
			transferSpeedLabel.setText(transferSpeed);
		}

		percentLabel.setText(text);
	}

	/**
	 * Resets the completed count and the abort caption whether status is true or false.
	 */
	public void setRunning(boolean status)
	{
		invalidCount = 0;
		abortButton.setText("Abort");
		running = status;
	}
	
	public boolean isRunning()
	{
		return running;
	}
}
