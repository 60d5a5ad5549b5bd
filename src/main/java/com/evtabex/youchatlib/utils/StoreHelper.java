/*
 * Reads stored chat messages and users through the DBHelper singleton, paging the messages
 * exchanged with one user. Both message methods build the same WHERE clause matching the id in
 * either the from or to column, count the matching rows, then derive an offset and size for the
 * requested page; getNextPageMessageCount repeats the oldest-first arithmetic only to report how
 * many rows that page would hold.
 */
package com.evtabex.youchatlib.utils;

import com.evtabex.youchatlib.models.ChatMessage;
import com.evtabex.youchatlib.models.User;

import java.util.ArrayList;
import java.util.List;

public class StoreHelper {

    public static List<ChatMessage> getMessages(int pageNo, int pageSize, String chatUserId, boolean descending) {
        // escape single quotes so the id stays a plain SQL string literal
        String escapedId = String.valueOf(chatUserId).replace("'", "''");
        String where = "WHERE ";
        where += ChatMessage.Columns.FROM.columnName + "='" + escapedId + "'";
        where += " OR ";
        where += ChatMessage.Columns.TO.columnName + "='" + escapedId + "'";
        int rowCount = DBHelper.getInstance().getRowCount("CHAT_MESSAGE", where, null);
        int cSize = pageSize;
        int cOffset = 0;
        if (rowCount < pageSize) {
            cSize = rowCount;
        } else {
            // Shrinks the last, partial page: 25 rows, pageSize 10, pageNo 2 gives 25 - 30 = -5,
            // so size 10 - 5 = 5.
            if ((rowCount - (pageNo + 1) * cSize) < 0) {
                cSize = cSize + (rowCount - (pageNo + 1) * cSize);
            }
            if (descending)
                cOffset = pageNo * pageSize;
            else
                cOffset = rowCount - (pageNo + 1) * pageSize;
        }
        // Returns empty once a page lies wholly before the first row, e.g. 25 rows, pageSize 10,
        // pageNo 3 gives offset -15.
        if (cOffset + pageSize <= 0) return new ArrayList<>();
        return DBHelper.getInstance().selectListWithPaging("CHAT_MESSAGE", ChatMessage.class, cOffset, cSize, where, new String[0]);
    }

    public static int getNextPageMessageCount(int pageNo, int pageSize, String chatUserId) {
        // escape single quotes so the id stays a plain SQL string literal
        String escapedId = String.valueOf(chatUserId).replace("'", "''");
        String where = "WHERE ";
        where += ChatMessage.Columns.FROM.columnName + "='" + escapedId + "'";
        where += " OR ";
        where += ChatMessage.Columns.TO.columnName + "='" + escapedId + "'";
        int rowCount = DBHelper.getInstance().getRowCount("CHAT_MESSAGE", where, null);
        int cSize = pageSize;
        int cOffset = 0;
        if (rowCount < pageSize) {
            cSize = rowCount;
        } else {
            if ((rowCount - (pageNo + 1) * cSize) < 0) {
                cSize = cSize + (rowCount - (pageNo + 1) * cSize);
            }
            cOffset = rowCount - (pageNo + 1) * pageSize;
        }
        // Non-zero only when more than one page exists and this page is not wholly before the
        // first row, as in getMessages.
        if (cOffset + pageSize > 0 && rowCount > pageSize)
            return cSize;
        else
            return 0;
    }

    public static List<User> getAllUsers() {
        // Reads every row of the USER table as User objects.
        return DBHelper.getInstance().selectList("USER", User.class);
    }

}
