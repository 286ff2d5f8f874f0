/*
 * Serves the sync status page. It loads all structure sync rows from AdminPortalService, sorts
 * them in memory by a whitelisted column, and counts the active rows over the whole list. It then
 * cuts out one page by hand into a PageImpl for the admin/sync-status view.
 */
package com.pelralio.suite.store.admin.web;

import com.pelralio.suite.store.admin.dto.AdminStructureSyncRow;
import com.pelralio.suite.store.admin.service.AdminPortalService;
import com.pelralio.suite.store.admin.support.AdminListSortHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/admin/sync")
public class AdminSyncStatusController {

    private final AdminPortalService adminPortalService;

    public AdminSyncStatusController(AdminPortalService adminPortalService) {
        this.adminPortalService = adminPortalService;
    }

    @GetMapping
    @PreAuthorize("hasAnyRole('ADMIN_SUPER','ADMIN_VIEW_SYNC_STATUS')")
    public String page(
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "24") int size,
            @RequestParam(required = false) String sort,
            @RequestParam(required = false) String dir,
            Model model) {
        // Unknown or missing sort values fall back to structureName; that column defaults to
        // ascending, and every other column defaults to descending.
        String sortCol = AdminListSortHelper.pickField(sort, AdminListSortHelper.STRUCTURE_SYNC, "structureName");
        Sort.Direction sortDir = AdminListSortHelper.parseDirection(
                dir,
                sortCol.equals("structureName") ? Sort.Direction.ASC : Sort.Direction.DESC);
        Comparator<AdminStructureSyncRow> cmp = AdminListSortHelper.structureSyncComparator(sortCol, sortDir);
        // Copied into an ArrayList so it can be sorted in place, whatever list the service
        // returns.
        List<AdminStructureSyncRow> allRows = new ArrayList<>(adminPortalService.loadStructureSyncRows());
        allRows.sort(cmp);
        model.addAttribute("structureSyncActiveWindowHours", 24);
        // Counted over all rows, not only the current page.
        model.addAttribute(
                "structureSyncActiveCount",
                allRows.stream().filter(AdminStructureSyncRow::syncActive).count());
        // The page number is clamped to at least 0 and the size to 1..100, e.g. size=500 gives 100
        // and size=0 gives 1.
        Pageable pg = PageRequest.of(Math.max(page, 0), Math.min(Math.max(size, 1), 100));
        model.addAttribute("sortCol", sortCol);
        model.addAttribute("sortDir", sortDir.name().toLowerCase());
        int total = allRows.size();
        // The offset is page times size, e.g. page 2 with size 24 starts at row 48.
        int start = (int) pg.getOffset();
        // A page past the end gets an empty content list but keeps the real total for the pager.
        if (start >= total || total == 0) {
            model.addAttribute("page", new PageImpl<AdminStructureSyncRow>(
                    List.of(), pg, total));
        } else {
            // The end is clamped to the list size, e.g. 50 rows read from offset 48 give a final
            // page of 2 rows.
            int end = Math.min(start + pg.getPageSize(), total);
            model.addAttribute("page", new PageImpl<AdminStructureSyncRow>(
                    allRows.subList(start, end), pg, total));
        }
        return "admin/sync-status";
    }
}
