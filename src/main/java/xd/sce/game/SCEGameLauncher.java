/*
 * Holds one process-wide atomic flag, read and set across threads.
 */
package xd.sce.game;

import java.util.concurrent.atomic.AtomicBoolean;

public class SCEGameLauncher {
    // 游戏运行或版本修改中时持有, 卸载服务不能删除游戏文件
    public static AtomicBoolean willModifyVersion = new AtomicBoolean(false);
}
