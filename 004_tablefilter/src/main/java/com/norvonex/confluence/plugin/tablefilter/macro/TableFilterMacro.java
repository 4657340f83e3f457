/*
 * Builds the table filter macro's output from its parameters: comma-separated lists of column
 * names, labels, defaults, inverse flags and widths become ComboBox, Edit, RangeFilterInput and
 * FilterInput objects. These objects, with many scalar options, go into the Velocity context from
 * MacroParams and are rendered through /vm/filter.vm. One running index, shared across all filter
 * kinds, picks each filter's label, default and inverse flag from the positional lists. Width
 * values are consumed in their own order. Any exception during setup or rendering is logged and
 * turns into the /vm/filter-fail.vm page instead.
 */
package com.norvonex.confluence.plugin.tablefilter.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.norvonex.confluence.plugin.tablefilter.ao.service.TFACExportService;
import com.norvonex.confluence.plugin.tablefilter.cache.ExportCache;
import com.norvonex.confluence.plugin.tablefilter.manager.LicenseManager;
import com.norvonex.confluence.plugin.tablefilter.manager.MacroManager;
import com.norvonex.confluence.plugin.tablefilter.manager.PermissionHelper;
import com.norvonex.confluence.plugin.tablefilter.model.ComboBox;
import com.norvonex.confluence.plugin.tablefilter.model.Edit;
import com.norvonex.confluence.plugin.tablefilter.model.FilterInput;
import com.norvonex.confluence.plugin.tablefilter.model.RangeFilterInput;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableFilterMacro extends AbstractMacro {

    private static final Logger log = LoggerFactory.getLogger(TableFilterMacro.class);

    /**
     * Macro parameter keys read in execute; each names a comma-separated list except the sort key,
     * which also goes through getColumnParams.
     */
    private static final String WIDTH_COLUMN_PARAM_NAME = "cell-width";
    private static final String COLUMN_PARAM_NAME = "column";
    private static final String USER_FILTERED_COLUMN_PARAM_NAME = "userfilter";
    private static final String DATE_FILTERED_COLUMN_PARAM_NAME = "datefilter";
    private static final String NUMBER_FILTERED_COLUMN_PARAM_NAME = "numberfilter";
    private static final String ICON_FILTERED_COLUMN_PARAM_NAME = "iconfilter";
    private static final String SORT_PARAM_NAME = "sort";
    private static final String DEFAULT_FILTER_VALUE = "default";
    private static final String INVERSE_PARAM = "inverse";
    private static final String LABELS_PARAM = "labels";

    public TableFilterMacro(LicenseManager licenseManager,
                            FormatConverter converter, I18nResolver i18n, ExportCache cache,
                            MacroManager macroManager, PermissionHelper permissionHelper, SoyTemplateRenderer soyTemplateRenderer,
                            TFACExportService exportService, BootstrapManager bootstrapManager) {
        super(licenseManager, converter, i18n, cache, macroManager, permissionHelper, soyTemplateRenderer, exportService, bootstrapManager);
    }

    private void setInputDefaultValue(FilterInput input, List<String> fromList, int itemIndex) {
        if (itemIndex < fromList.size()) {
            String defValue = fromList.get(itemIndex);
            if (defValue != null) {
                String trimmedDefValue = defValue.replaceAll("\u201a", ",").trim();
                if (!trimmedDefValue.equals("")) {
                    trimmedDefValue = trimmedDefValue.replaceAll("-Leer-", "-Empty-");
                    if (trimmedDefValue.contains("&&") && (input instanceof ComboBox)) {
                        input.setDefaultValueAsList(new ArrayList<>(Arrays.asList(trimmedDefValue.split("&&", -1))));
                    } else if (trimmedDefValue.contains("->") && (input instanceof RangeFilterInput)) {
                        // Since the string contains "->", the split with limit -1 always has at
                        // least two elements, so values[1] exists. Any text after a second "->" is
                        // dropped.
                        String[] values = trimmedDefValue.split("->", -1);
                        input.setDefaultValue(values[0]);
                        ((RangeFilterInput) input).setDefaultToValue(values[1]);
                    } else {
                        input.setDefaultValue(trimmedDefValue);
                    }
                }
            }
        }
    }

    private String filterTags(String src) {
        return src.replaceAll("\u00A0", " ").replaceAll("\u200b", "").replaceAll("\uFEFF", "").replaceAll("\\s{2,}", " ").trim();
    }

    private List<String> getColumnParams(String columns) {
        List<String> cNames = new ArrayList<>();
        for (String s : columns.split(",", -1)) {
            cNames.add(filterTags(s.replaceAll("\u201a", ",").replaceAll("\u200c", "")));
        }
        return cNames;
    }

    private List<String> getLabels(String labels) {
        List<String> values = new ArrayList<>();
        for (String s : labels.split("\u201a", -1)) {
            values.add(s);
        }
        return values;
    }

    /**
     * One width value is applied to every input in the five lists, unless it is empty. Several
     * values are assigned in sequence across comboBoxes, edits, globalSearch, columnHider and then
     * iconFilters. This differs from the index order used for labels and defaults, and date and
     * number filters get no width here.
     */
    private void setWidthColumn(List<ComboBox> comboBoxes, List<Edit> edits, List<FilterInput> globalSearch, List<ComboBox> columnHider, List<ComboBox> iconFilters, List<String> columnsWidth) {
        if (columnsWidth.size() == 1) {
            if (!columnsWidth.get(0).isEmpty()) {
                String width = columnsWidth.get(0);
                setFixedWidthInput(width, comboBoxes);
                setFixedWidthInput(width, edits);
                setFixedWidthInput(width, globalSearch);
                setFixedWidthInput(width, columnHider);
                setFixedWidthInput(width, iconFilters);
            }
        } else {
            if (!columnsWidth.isEmpty()) {
                setCustomWidthInput(comboBoxes, columnsWidth);
                setCustomWidthInput(edits, columnsWidth);
                setCustomWidthInput(globalSearch, columnsWidth);
                setCustomWidthInput(columnHider, columnsWidth);
                setCustomWidthInput(iconFilters, columnsWidth);
            }
        }
    }

    /**
     * Consumes columnsWidth from the front, one entry per input, so later lists continue where
     * earlier ones stopped. An empty entry skips its input but still uses up a slot. Example:
     * [100, "", 80] gives the first input 100, leaves the second unchanged and gives the third 80.
     * This mutates the caller's list.
     */
    private void setCustomWidthInput(List<? extends FilterInput> input, List<String> columnsWidth) {
        for (FilterInput filterInput : input) {
            if (!columnsWidth.isEmpty()) {
                if (!columnsWidth.get(0).isEmpty()) {
                    filterInput.setColumnWidth(columnsWidth.get(0));
                }
                columnsWidth.remove(0);
            }
        }
    }

    private void setFixedWidthInput(String width, List<? extends FilterInput> input) {
        for (FilterInput filterInput : input) {
            filterInput.setColumnWidth(width);
        }
    }

    /**
     * Indexes past the end of the list leave the input not inverted.
     */
    private void setInverse(FilterInput input, List<Boolean> inverse, int index) {
        if (inverse.size() > index && inverse.get(index)) {
            input.setInverse();
        }
    }

    /**
     * Falls back to defaultLabel when no label exists at filterNumber or it is empty.
     */
    private String getLabel(List<String> labels, int filterNumber, String defaultLabel) {
        if (labels.size() > filterNumber && !"".equals(labels.get(filterNumber))) {
            return labels.get(filterNumber);
        }
        return defaultLabel;
    }

    @Override
    public String execute(Map<String, String> params, String body, ConversionContext conversionContext) throws MacroExecutionException {
        // The context is taken before the try block so the failure path can still fill and render
        // it.
        MacroParams macroParams = new MacroParams("table-filter", body);
        Map<String, Object> velocityContext = macroParams.getVelocityContext();
        try {
            setupContext(params, conversionContext, macroParams);
            // When setupContext leaves a response on macroParams, that response is returned in
            // place of the filter.
            if (macroParams.hasResponse()) return macroParams.getResponse();
            List<String> labels = new ArrayList<>();
            if (params.containsKey(LABELS_PARAM)) {
                labels = getLabels(params.get(LABELS_PARAM));
            }
            List<String> cNames = new ArrayList<>();
            if (params.containsKey(COLUMN_PARAM_NAME)) {
                cNames = getColumnParams(params.get(COLUMN_PARAM_NAME));
            }
            List<String> ufcNames = new ArrayList<>();
            if (params.containsKey(USER_FILTERED_COLUMN_PARAM_NAME)) {
                ufcNames = getColumnParams(params.get(USER_FILTERED_COLUMN_PARAM_NAME));
            }
            List<String> dfcNames = new ArrayList<>();
            if (params.containsKey(DATE_FILTERED_COLUMN_PARAM_NAME)) {
                dfcNames = getColumnParams(params.get(DATE_FILTERED_COLUMN_PARAM_NAME));
            }
            List<String> nfcNames = new ArrayList<>();
            if (params.containsKey(NUMBER_FILTERED_COLUMN_PARAM_NAME)) {
                nfcNames = getColumnParams(params.get(NUMBER_FILTERED_COLUMN_PARAM_NAME));
            }
            List<String> ifcNames = new ArrayList<>();
            if (params.containsKey(ICON_FILTERED_COLUMN_PARAM_NAME)) {
                ifcNames = getColumnParams(params.get(ICON_FILTERED_COLUMN_PARAM_NAME));
            }
            List<String> sortNames = new ArrayList<>();
            if (params.containsKey(SORT_PARAM_NAME)) {
                sortNames = getColumnParams(params.get(SORT_PARAM_NAME));
            }
            List<String> defaults = new ArrayList<>();
            if (params.containsKey(DEFAULT_FILTER_VALUE)) {
                defaults = getColumnParams(params.get(DEFAULT_FILTER_VALUE));
            }
            List<Boolean> inverse = new ArrayList<>();
            if (params.containsKey(INVERSE_PARAM)) {
                // No -1 limit here, so trailing empty entries are dropped. Boolean.valueOf gives
                // true only for "true", ignoring case, so any other value means false.
                for (String value : params.get(INVERSE_PARAM).split(",")) {
                    inverse.add(Boolean.valueOf(value));
                }
            }

            // The shared index runs through combo boxes, user edits, number filters, date filters,
            // global search, column hider and icon filters, in that order. Example: column="A,B",
            // userfilter="C" and default="x&&y,,z" give A the defaults [x, y], give B none and
            // give C "z".
            int globalCounter = 0;
            List<ComboBox> comboBoxes = new ArrayList<>();
            for (String name : cNames) {
                ComboBox combo = new ComboBox(name, getLabel(labels, globalCounter, name));
                setInputDefaultValue(combo, defaults, globalCounter);
                setInverse(combo, inverse, globalCounter++);
                comboBoxes.add(combo);
            }
            List<Edit> edits = new ArrayList<>();
            for (String name : ufcNames) {
                Edit edit = new Edit(name, getLabel(labels, globalCounter, name));
                setInputDefaultValue(edit, defaults, globalCounter);
                setInverse(edit, inverse, globalCounter++);
                edits.add(edit);
            }

            List<RangeFilterInput> numberFilters = new ArrayList<>();
            for (String name : nfcNames) {
                RangeFilterInput numberFilter = new RangeFilterInput(name, getLabel(labels, globalCounter, name));
                setInputDefaultValue(numberFilter, defaults, globalCounter);
                setInverse(numberFilter, inverse, globalCounter++);
                numberFilters.add(numberFilter);
            }
            List<RangeFilterInput> dateFilters = new ArrayList<>();
            for (String name : dfcNames) {
                RangeFilterInput dateFilter = new RangeFilterInput(name, getLabel(labels, globalCounter, name));
                // A fixed width for date filters; setWidthColumn never touches dateFilters, so it
                // stays.
                dateFilter.setColumnWidth("93");
                setInputDefaultValue(dateFilter, defaults, globalCounter);
                setInverse(dateFilter, inverse, globalCounter++);
                dateFilters.add(dateFilter);
            }
            List<FilterInput> globalSearch = new ArrayList<>();
            if (Boolean.valueOf(params.get("globalFilter"))) {
                // The global search has no column name; its fallback label is localized.
                FilterInput filterInput = new FilterInput(getLabel(labels, globalCounter, i18n.getText("table-filter.filter.globalfilter.label")));
                setInputDefaultValue(filterInput, defaults, globalCounter);
                setInverse(filterInput, inverse, globalCounter++);
                globalSearch.add(filterInput);
            }
            List<ComboBox> columnHider = new ArrayList<>();
            if (Boolean.valueOf(params.get("hideColumns"))) {
                // A null column name marks the column-hiding selector; its fallback label is
                // localized.
                ComboBox combo = new ComboBox(null, getLabel(labels, globalCounter, i18n.getText("table-filter.filter.hidecolumns.label")));
                setInputDefaultValue(combo, defaults, globalCounter);
                setInverse(combo, inverse, globalCounter++);
                columnHider.add(combo);
            }
            List<ComboBox> iconFilters = new ArrayList<>();
            for (String name : ifcNames) {
                ComboBox combo = new ComboBox(name, getLabel(labels, globalCounter, name));
                setInputDefaultValue(combo, defaults, globalCounter);
                setInverse(combo, inverse, globalCounter++);
                iconFilters.add(combo);
            }
            // Runs after all inputs are built, because widths are assigned to the finished lists.
            if (params.containsKey(WIDTH_COLUMN_PARAM_NAME)) {
                List<String> columnsWidth = getColumnParams(params.get(WIDTH_COLUMN_PARAM_NAME));
                setWidthColumn(comboBoxes, edits, globalSearch, columnHider, iconFilters, columnsWidth);
            }
            // Defaults to "all" when the parameter is missing; a given value is trimmed.
            String showNRows = "all";
            if (params.containsKey("showNRows")) {
                showNRows = params.get("showNRows").trim();
            }
            if (!globalSearch.isEmpty()) {
                velocityContext.put("globalFilter", globalSearch.get(0));
            }
            if (!columnHider.isEmpty()) {
                velocityContext.put("hideColumns", columnHider.get(0));
            }
            velocityContext.put("btn", Boolean.valueOf(params.get("button")));
            velocityContext.put("comboBoxes", comboBoxes);
            velocityContext.put("edits", edits);
            velocityContext.put("dateFilters", dateFilters);
            velocityContext.put("numberFilters", numberFilters);
            velocityContext.put("iconFilters", iconFilters);
            velocityContext.put("sorts", sortNames);
            velocityContext.put("order", StringUtils.defaultString(params.get("order")));
            velocityContext.put("disableSave", Boolean.valueOf(params.get("disableSave")));
            velocityContext.put("hideControls", Boolean.valueOf(params.get("hideControls")));
            velocityContext.put("hideLabels", Boolean.valueOf(params.get("hidelabels")));
            velocityContext.put("hidePane", Boolean.valueOf(params.get("hidePane")));
            velocityContext.put("showNRows", showNRows);
            velocityContext.put("numbering", StringUtils.defaultString(params.get("numbering")));
            velocityContext.put("limitHeight", StringUtils.defaultString(params.get("limitHeight")));
            velocityContext.put("fixedCols", StringUtils.defaultString(params.get("fixedCols")));
            velocityContext.put("sparkline", Boolean.valueOf(params.get("sparkline")));
            // Defaults to "AND" when isOR is not given.
            velocityContext.put("isOR", StringUtils.defaultString(params.get("isOR"), "AND"));
            velocityContext.put("sparkName", StringUtils.defaultString(params.get("sparkName")));
            velocityContext.put("dateFormat", StringUtils.defaultString(params.get("datepattern")));
            // Defaults to "." and maps the option texts "Point (.)" and "Comma (,)" to their bare
            // characters.
            velocityContext.put("separator", StringUtils.defaultString(params.get("separator"), ".").replace("Point (.)", ".").replace("Comma (,)", ","));
            velocityContext.put("ddSeparator", StringUtils.defaultString(params.get("ddSeparator")));
            velocityContext.put("totalrow", StringUtils.defaultString(params.get("totalrow")));
            velocityContext.put("totalcol", StringUtils.defaultString(params.get("totalcol")));
            velocityContext.put("totalColName", StringUtils.defaultString(params.get("totalColName")));
            velocityContext.put("totalRowName", StringUtils.defaultString(params.get("totalRowName")));
            velocityContext.put("body", macroParams.getBody());
            velocityContext.put("macroId", macroParams.getMacroId());
            // Always false from this macro.
            velocityContext.put("fd", false);
            velocityContext.put("isLockEnabled", Boolean.valueOf(params.get("disabled")));
            velocityContext.put("worklog", StringUtils.defaultString(params.get("worklog")));
            velocityContext.put("tabs", Boolean.valueOf(params.get("tabs")));
            velocityContext.put("updateSelectOptions", Boolean.valueOf(params.get("updateSelectOptions")));
            velocityContext.put("thousandSeparator", StringUtils.defaultString(params.get("thousandSeparator"), ""));
            velocityContext.put("heightValue", StringUtils.defaultString(params.get("heightValue")));
            return VelocityUtils.getRenderedTemplate("/vm/filter.vm", velocityContext);
        } catch (Exception e) {
            // Body is re-added because the exception may come before it was put at the normal
            // step. The message is shown through the failure template.
            log.error("Failed to render Table Filter macro", e);
            velocityContext.put("body", macroParams.getBody());
            velocityContext.put("failureCause", e.getMessage());
            return VelocityUtils.getRenderedTemplate("/vm/filter-fail.vm", velocityContext);
        }
    }
}
