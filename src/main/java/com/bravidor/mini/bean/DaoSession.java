/*
 * Holds one CommonAppDao for a database session. The constructor clones the shared CommonAppDao
 * config so this session gets its own identity scope of the given type, then builds the DAO on it
 * and registers it for CommonApp. clear() empties the entities cached in that scope. A config map
 * without CommonAppDao makes the constructor throw.
 */
package com.bravidor.mini.bean;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig commonAppDaoConfig;

    private final CommonAppDao commonAppDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        commonAppDaoConfig = daoConfigMap.get(CommonAppDao.class).clone();
        commonAppDaoConfig.initIdentityScope(type);

        commonAppDao = new CommonAppDao(commonAppDaoConfig, this);

        registerDao(CommonApp.class, commonAppDao);
    }
    
    public void clear() {
        commonAppDaoConfig.getIdentityScope().clear();
    }

    public CommonAppDao getCommonAppDao() {
        return commonAppDao;
    }

}
