package com.velronia.syncrify.cache;

import com.velronia.syncrify.bean.UserBean;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;

import java.util.List;

/**
 * Similar to UserUpdateTask, except this loops through all the available users
 * and updates the cached information for repository, for all the users.
 */
final class AllUsersUpdateTask implements Runnable {
    /**
     * Walks every user and refreshes their meta files. Cached sizes are reused when present.
     */
    private DiskUsageCalculator calculator;

    /**
     * Constructor for the worker thread
     * 
     * @param c
     *            The calculator that updates the meta files
     */
    AllUsersUpdateTask(DiskUsageCalculator c) {
        this.calculator = c;
    }

    public final void run() {
        UserManager userManager = UserManagerFactory.getInstance().createUserManager();
        List allUsers = userManager.getAllUsers();
        if (allUsers != null) {
            for (int i = 0; i < allUsers.size(); i++) {
                // Users whose holder cannot be fetched are skipped silently.
                DefaultUserHolder holder = userManager.fetchUserHolder(((UserBean) allUsers.get(i)).getLogin(), null);
                if (holder != null) {
                    // Passing true means only profiles with no diskSize entry are measured, which
                    // keeps a full sweep cheap.
                    calculator.updateDiskUsage(holder, true);
                }
            }
        }
    }
}
