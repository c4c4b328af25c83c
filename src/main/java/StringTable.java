public final class StringTable {
    // Text ids: 2..19 command labels, 136/137 board captions, 144/145 player names, 156 player tag,
    // 164..167 tutorial messages (167 is read as getString(65536)).
    public static final String[] texts = new String[168];

    static {
        String[] labels = {"返回", "确定", "选择", "开始", "继续", "菜单", "设置", "帮助", "关于", "暂停",
                "是", "否", "", "跳过", "下一步", "重玩", "保存", "退出"};
        for (int i = 0; i < labels.length; i++)
            texts[2 + i] = labels[i];
        texts[136] = "得分";
        texts[137] = "最佳";
        texts[144] = "莫飞";
        texts[145] = "贾茹";
        texts[156] = "玩家%U";
        texts[164] = "按4键或6键转动人物，调整击球方向。";
        texts[165] = "按住5键积聚力量，松开5键发球。";
        texts[166] = "按1、3、7、9键可以向四周查看地图。";
        texts[167] = "教程结束，赶快开始游戏吧！";
    }
}
