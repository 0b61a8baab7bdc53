package app.table;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import logging.Logger;
import com.velronia.ui.renderer.StripedTableCellRenderer;

/**
 * A read-only table backed by a DefaultTableModel.
 * Provides sorting by column when the header is double-clicked 
 * and a striped cell renderer.
 */
public class SortableTable extends JTable
{
    
    private Color stripeColor = new Color(221, 221, 255);    
    private Color normalColor = Color.WHITE;    
    private Color highlightColor = new Color(170, 170, 225);   
    
    
    /**
     * Sorting flag; currently not consulted
     */
    private boolean sortEnabled = false;

    private StripedTableCellRenderer stripeRenderer = null;
    
    /**
     * Row data and column names of the table model
     */
    private Vector rows, columnNames;
    
    /**
     * TableModel for the rows
     */
    protected DefaultTableModel tableModel;
    
    /**
     * Use the Stripe Cell renderer.
     */
    private boolean useStripeRenderer = true;
    
    /**
     * The constructor calls only the helper function that initializes a table model
     */
    protected SortableTable(ArrayList names)
    {
        super(); //the super constructor must be called

        initModel(names);
        
    } //end constructor        


    /**
     * Orders cell values as strings, putting nulls last, e.g. "a" before "b" before null;
     * non-string values are logged and count as equal.
     */
    protected final int compareValues(Object row1, Object row2)
    {
        //if both are null, treat as equal
        if (row1 == null && row2 == null) return 0;
            
        //treat null as greater than others
        else if (row1 == null) return 1;
        
        else if (row2 == null) return -1;
        
        try //both are non-null
        {
            String s1 = (String) row1;
            String s2 = (String) row2;
            
            return s1.compareTo(s2); //checking for string only
        }
        catch(ClassCastException exc)
        {
            Logger.log(Logger.ERROR, this, "The objects being compared are not string");
        } //end catch
        
        return 0;

    } //end compareValues()




    /**
     * Since a JTable has direct editing, cell contents can be manually edited.
     * Need to disable this.
     */
     public boolean isCellEditable(int row, int column)
     {
         boolean editable = false;
         
         return editable;
         
     } //end isCellEditable()
     
     
    /**
     * Set preferred column widths, taken as given.
     * Only the first three columns are set. The rest are expected to take care of themselves.
     * 
     * @param cWidth
     * @param isPercent
     */
    protected final void setColumnWidths(int[] cWidth, boolean isPercent)
    {
        int colCount = getColumnModel().getColumnCount();
        
        TableColumn col;
        
        // Sets at most three columns even when cWidth is longer; a shorter cWidth with more
        // columns throws ArrayIndexOutOfBoundsException.
        for(int i = 0; ((i < colCount) && (i < 3)); i++)
        {
            col = getColumnModel().getColumn(i);
            
            col.setPreferredWidth(cWidth[i]);
        } //end for

    } //end setColumnWidths()



    //nothing to do in this situation
    public void editingStopped(ChangeEvent e)
    {
        super.editingStopped(e);
    } //end editingStopped()


    /**
     * If useStripeRenderer is true, a shared striped cell renderer is used.
     * Otherwise the renderer of the JTable is used.
     * 
     * @param row
     * @param column
     * 
     * @return the renderer for the cell
     */
    public TableCellRenderer getCellRenderer(int row, int column)
    {
        // One renderer instance is created lazily and shared by every cell.
        if (useStripeRenderer)
        {
            if (stripeRenderer == null) 
                stripeRenderer = new StripedTableCellRenderer(stripeColor, normalColor, highlightColor); 
            
            return stripeRenderer;
            
        } //endif
        
        return super.getCellRenderer(row, column);
        
    } //end getCellRenderer()
    
     
    /**
     * Installs a header listener that sorts by the double-clicked column
     */
    protected final void installSortListener()
    {
        //installs a MouseEvent capturer
        MouseAdapter listMouseListener = new MouseAdapter()
        {
            public final void mouseClicked(MouseEvent e)
            {
                TableColumnModel colModel = getColumnModel(); 
                // The header x position gives a view index, which must be mapped to the model
                // index because columns may be reordered by dragging.
                int columnTableIndex = colModel.getColumnIndexAtX(e.getX()); 
                int columnModelIndex = convertColumnIndexToModel(columnTableIndex);
            
                // Only double clicks sort; a click beyond the last column yields -1 and is
                // ignored.
                if (e.getClickCount() == 2 && columnModelIndex != -1)
                    {
                    e.getModifiers();

                    // sort the model
                    sortByColumn(columnModelIndex);


                    } //end if
            }
        };

        JTableHeader th = getTableHeader();
        th.addMouseListener(listMouseListener);
        
    } //end installSortListener()

    
    /**
     * Sort rows of TableModel based on clicked column
     */
    protected final void sortByColumn(int column)
    {
        
        /**
         * Local comparator for sorting table
         */
        class RowComparator implements Comparator
        {

            private int colModelIndex;
            
            public RowComparator(int column)
            {
                colModelIndex = column;
            } //end constructor
            
            public int compare(Object v1, Object v2)
            {

                Vector row1 = (Vector) v1;
            
                Vector row2 = (Vector) v2;
                
                return compareValues(row1.get(colModelIndex), row2.get(colModelIndex));

            } //end compare()

        } //end RowComparator class


        // Sorting a copy and refilling the same Vector keeps the model's data reference, since the
        // DefaultTableModel was built on this Vector.
        Object[] sortedRows = rows.toArray();
        // Arrays.sort on objects is stable, so rows with equal keys keep their previous relative
        // order.
        Arrays.sort(sortedRows , new RowComparator(column));
        rows.clear();

        rows.addAll(Arrays.asList(sortedRows));

        //sorting is completed. Now modify the header name to represent sort order
        int colCount = getColumnCount();
        int sortCol = column;
        int i;
        String colName;
        // Header labels are rebuilt from model names on every sort so only the sorted column
        // carries the arrow; each view column is labeled from its own model index.
        for(i = 0 ; i < colCount ; i++) //modify all column names
        {
            colName = tableModel.getColumnName(getColumnModel().getColumn(i).getModelIndex());
            if (getColumnModel().getColumn(i).getModelIndex() == sortCol)
                getColumnModel().getColumn(i).setHeaderValue(colName + " \u2193");
            else
                getColumnModel().getColumn(i).setHeaderValue(colName);
        } //end for
        
        // The model fires no change event when the Vector is mutated directly, so the whole UI is
        // refreshed to show the new order.
        updateUI();
        
    } //end sortByColumn()


    /** 
     * Necessary for initializing the table
     */
     private void initModel(ArrayList names)
     {
        rows = new Vector();
        columnNames = new Vector();

        //created but unused
        Set columnRows = new HashSet(11);
    
        // The model keeps these same Vector objects, so later edits to rows change the model
        // contents directly.
        tableModel = new DefaultTableModel(rows, columnNames);     
         
        //It is important to link the TableModel to the JTable
        setModel(tableModel);
        
        // A null name list leaves a table with no columns.
        if (names == null) return;
        
        for(int i = 0 ; i < names.size() ; i++)
            tableModel.addColumn((String) names.get(i));
        
     } //end initModel()



} //end SortableTable
