package com.velronia.ui.listeners;

/**
 * A component whose label is refreshed each time a LabelActionListener fires.
 */
interface LabelUpdater
{
  /** Refreshes the label. */
  void updateLabel();
}
