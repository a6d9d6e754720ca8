package com.fennolio.global_android.web

import android.os.Handler
import android.text.TextUtils

class WebViewErrorHandler(private val webViewManager: WebViewManager) {

    private val errorPageDefenseScript = ""

    // Builds the error page HTML for a failed load, with its debug details, and posts the load to the main thread.
    private fun displayErrorPageWithDebugInfo(isInitialLoad: Boolean, customMessage: String?, debugInfo: String) {
        val buttonText = if (isInitialLoad) "切换线路" else "点击重试"
        val subtitle = if (isInitialLoad) "初始线路连接失败" else "暂时无法访问，请稍后再试"
        val customMessageSection = if (customMessage != null) {
            """
                        <div class="error-message">${TextUtils.htmlEncode(customMessage)}</div>
                    """
        } else {
            """
                        <div class="error-message">无法连接到服务器，请稍後重试</div>
                    """
        }

        val html = """
            <!DOCTYPE html>
            <html lang="zh-CN">
            <head>
                <meta charset="UTF-8">
                <meta name="viewport" content="width=device-width, initial-scale=1.0">
                <title>连接失败</title>
                ${errorPageDefenseScript}
                <style>
                    * {
                        margin: 0;
                        padding: 0;
                        box-sizing: border-box;
                    }

                    body {
                        font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', sans-serif;
                        background: #ffffff;
                        min-height: 100vh;
                        display: flex;
                        align-items: center;
                        justify-content: center;
                        padding: 20px;
                        line-height: 1.6;
                    }

                    .error-container {
                        text-align: center;
                        padding: 40px 20px;
                        max-width: 90%;
                        width: 100%;
                        max-width: 400px;
                    }

                    .emoji-icon {
                        font-size: 80px;
                        margin-bottom: 24px;
                        display: inline-block;
                        animation: gentle-float 3s ease-in-out infinite;
                    }

                    @keyframes gentle-float {
                        0%, 100% { transform: translateY(0px); }
                        50% { transform: translateY(-8px); }
                    }

                    .title {
                        font-size: 24px;
                        color: #333333;
                        margin-bottom: 12px;
                        font-weight: 500;
                    }

                    .subtitle {
                        font-size: 16px;
                        color: #666666;
                        margin-bottom: 12px;
                        font-weight: 400;
                    }

                    .error-message {
                        font-size: 15px;
                        color: #dc3b40;
                        margin-bottom: 32px;
                        font-weight: 500;
                    }

                    /* 精致的详细信息区域 */
                    .details-section {
                        background: #f8f9fa;
                        border-radius: 12px;
                        padding: 24px;
                        margin-bottom: 32px;
                        text-align: left;
                        border: 1px solid #e9ecef;
                        box-shadow: 0 1px 3px rgba(0, 0, 0, 0.05);
                    }

                    .detail-item {
                        display: flex;
                        justify-content: space-between;
                        align-items: center;
                        padding: 12px 0;
                        font-size: 14px;
                        line-height: 1.5;
                        transition: background-color 0.2s ease;
                    }

                    .detail-item:hover {
                        background-color: rgba(220, 59, 64, 0.02);
                        border-radius: 6px;
                        margin: 0 -8px;
                        padding-left: 8px;
                        padding-right: 8px;
                    }

                    .detail-item:not(:last-child) {
                        border-bottom: 1px solid #f1f3f4;
                    }

                    .detail-label {
                        color: #6c757d;
                        font-weight: 500;
                        min-width: 75px;
                        flex-shrink: 0;
                    }

                    .detail-value {
                        color: #495057;
                        text-align: left;
                        font-family: -apple-system, BlinkMacSystemFont, 'SF Mono', Monaco, 'Cascadia Code', 'Roboto Mono', Consolas, 'Courier New', monospace;
                        font-size: 13px;
                        line-height: 1.4;
                    }

                    .retry-button {
                        background: linear-gradient(135deg, #dc3b40 0%, #c73235 100%);
                        color: white;
                        border: none;
                        padding: 16px 48px;
                        border-radius: 28px;
                        font-size: 16px;
                        font-weight: 600;
                        cursor: pointer;
                        transition: all 0.3s cubic-bezier(0.4, 0, 0.2, 1);
                        box-shadow: 0 4px 12px rgba(220, 59, 64, 0.3);
                        min-width: 160px;
                        letter-spacing: 0.5px;
                    }

                    .retry-button:hover {
                        transform: translateY(-2px);
                        box-shadow: 0 6px 20px rgba(220, 59, 64, 0.4);
                    }

                    .retry-button:active {
                        transform: translateY(-1px);
                        box-shadow: 0 4px 12px rgba(220, 59, 64, 0.3);
                    }

                    .retry-button:disabled {
                        opacity: 0.7;
                        cursor: not-allowed;
                        transform: none;
                    }

                    /* 加载动画 */
                    .loading {
                        display: inline-block;
                        width: 14px;
                        height: 14px;
                        border: 2px solid rgba(255, 255, 255, 0.3);
                        border-radius: 50%;
                        border-top-color: white;
                        animation: spin 1s linear infinite;
                        margin-right: 6px;
                    }

                    @keyframes spin {
                        to { transform: rotate(360deg); }
                    }

                    /* 响应式 */
                    @media (max-width: 480px) {
                        .error-container {
                            padding: 30px 15px;
                        }
                        
                        .emoji-icon {
                            font-size: 64px;
                        }
                        
                        .title {
                            font-size: 20px;
                        }
                        
                        .details-section {
                            padding: 20px;
                            border-radius: 10px;
                        }
                        
                        .detail-item {
                            flex-direction: column;
                            align-items: flex-start;
                            gap: 4px;
                            padding: 10px 0;
                        }
                        
                        .detail-item:hover {
                            background: none;
                            margin: 0;
                            padding: 10px 0;
                        }
                        
                        .detail-value {
                            text-align: left;
                            color: #495057;
                            font-size: 12px;
                            width: 100%;
                        }
                    }

                    /* 客服助手樣式 */
                    .support-assistant {
                        position: fixed;
                        bottom: 30px;
                        right: 30px;
                        z-index: 1000;
                        display: flex;
                        flex-direction: column;
                        align-items: flex-end;
                        pointer-events: none;
                    }
                    
                    .support-assistant > * {
                        pointer-events: auto;
                    }

                    .support-avatar {
                        width: 60px;
                        height: 60px;
                        background: linear-gradient(135deg, #5DADE2 0%, #3498DB 100%);
                        border-radius: 50%;
                        display: flex;
                        align-items: center;
                        justify-content: center;
                        cursor: pointer;
                        transition: transform 0.3s ease, box-shadow 0.3s ease;
                        box-shadow: 0 8px 25px rgba(93, 173, 226, 0.4);
                        position: relative;
                        -webkit-tap-highlight-color: transparent !important;
                        -webkit-user-select: none !important;
                        user-select: none !important;
                        outline: none !important;
                        border: none !important;
                        -webkit-appearance: none !important;
                        appearance: none !important;
                    }

                    .support-avatar:hover {
                        transform: scale(1.05);
                        box-shadow: 0 10px 30px rgba(93, 173, 226, 0.5);
                    }

                    .support-avatar.active {
                        transform: scale(0.95);
                    }

                    .avatar-face {
                        font-size: 28px;
                        transition: transform 0.3s ease;
                    }

                    .online-indicator {
                        position: absolute;
                        top: 4px;
                        right: 4px;
                        width: 16px;
                        height: 16px;
                        background: #4CAF50;
                        border: 3px solid white;
                        border-radius: 50%;
                        z-index: 2;
                    }

                    .chat-bubble {
                        position: absolute;
                        bottom: 80px;
                        right: 10px;
                        background: white;
                        color: #333333;
                        border: 1px solid #4a90e2;
                        padding: 14px 20px;
                        border-radius: 20px 20px 6px 20px;
                        box-shadow: 0 6px 20px rgba(74, 144, 226, 0.2);
                        font-size: 14px;
                        font-weight: 500;
                        line-height: 1.4;
                        white-space: nowrap;
                        opacity: 1;
                        visibility: visible;
                        transform: translateY(0) translateZ(0);
                        transition: all 0.3s cubic-bezier(0.4, 0, 0.2, 1);
                        z-index: 1002;
                        max-width: 200px;
                        min-height: 44px;
                        display: flex;
                        align-items: center;
                        justify-content: center;
                        -webkit-tap-highlight-color: transparent;
                        -webkit-user-select: none;
                        user-select: none;
                        backface-visibility: hidden;
                        will-change: transform, opacity;
                    }

                    .chat-bubble.hidden {
                        opacity: 0;
                        visibility: hidden;
                        transform: translateY(15px) scale(0.9) translateZ(0);
                        transition: all 0.3s cubic-bezier(0.4, 0, 0.2, 1);
                    }

                    .bubble-content {
                        font-size: 14px;
                        font-weight: 500;
                        line-height: 1.3;
                        text-align: center;
                        position: relative;
                        z-index: 1;
                        transition: opacity 0.3s ease-in-out;
                        color: #333333;
                        overflow: hidden;
                        text-overflow: ellipsis;
                    }

                    .bubble-tail {
                        position: absolute;
                        bottom: -7px;
                        right: 22px;
                        width: 14px;
                        height: 14px;
                        background: white;
                        border-right: 1px solid #4a90e2;
                        border-bottom: 1px solid #4a90e2;
                        transform: rotate(45deg);
                        border-radius: 0 0 3px 0;
                        z-index: -1;
                    }

                    .overlay {
                        position: fixed;
                        top: 0;
                        left: 0;
                        width: 100%;
                        height: 100%;
                        background: transparent;
                        z-index: 998;
                        opacity: 0;
                        visibility: hidden;
                        transition: all 0.3s ease;
                        pointer-events: none;
                    }

                    .overlay.show {
                        opacity: 1;
                        visibility: visible;
                        pointer-events: auto;
                    }

                    .support-panel {
                        position: absolute;
                        bottom: 65px;
                        right: 20px;
                        width: 300px;
                        max-width: calc(100vw - 40px);
                        background: white;
                        border-radius: 16px;
                        box-shadow: 0 20px 60px rgba(0, 0, 0, 0.15);
                        opacity: 0;
                        visibility: hidden;
                        transform: translateY(20px) scale(0.9) translateZ(0);
                        transition: all 0.3s cubic-bezier(0.4, 0, 0.2, 1);
                        border: 1px solid #e1e8ed;
                        z-index: 1000;
                        margin-bottom: 5px;
                        pointer-events: auto;
                        touch-action: manipulation;
                    }

                    .support-panel.show {
                        opacity: 1;
                        visibility: visible;
                        transform: translateY(0) scale(1) translateZ(0);
                    }

                    .support-list {
                        max-height: 300px;
                        overflow-y: auto;
                        -webkit-overflow-scrolling: touch;
                        pointer-events: auto;
                        touch-action: pan-y;
                    }

                    .support-option {
                        width: 100%;
                        padding: 16px 20px;
                        border: none;
                        background: white;
                        text-align: left;
                        cursor: pointer;
                        transition: background-color 0.2s ease;
                        display: flex;
                        align-items: center;
                        gap: 12px;
                        border-bottom: 1px solid #f0f3f7;
                        font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', sans-serif;
                        font-size: 15px;
                        color: #333;
                        outline: none;
                        -webkit-tap-highlight-color: transparent;
                        user-select: none;
                    }

                    .support-option:last-child {
                        border-bottom: none;
                    }

                    .support-option:hover {
                        background-color: #f8f9fa;
                    }

                    .support-option:active {
                        background-color: #e9ecef;
                    }

                    .option-avatar {
                        width: 40px;
                        height: 40px;
                        border-radius: 50%;
                        background: linear-gradient(135deg, #5DADE2 0%, #3498DB 100%);
                        display: flex;
                        align-items: center;
                        justify-content: center;
                        margin-right: 12px;
                        flex-shrink: 0;
                    }

                    .option-avatar-emoji {
                        font-size: 18px;
                    }

                    .option-info {
                        flex: 1;
                        min-width: 0;
                    }

                    .option-name {
                        font-size: 14px;
                        font-weight: 500;
                        color: #333333;
                        margin-bottom: 2px;
                        line-height: 1.3;
                    }

                    .option-status {
                        font-size: 11px;
                        color: #4CAF50;
                        display: flex;
                        align-items: center;
                        gap: 4px;
                        line-height: 1.2;
                    }

                    .status-dot {
                        width: 6px;
                        height: 6px;
                        border-radius: 50%;
                        background: #4CAF50;
                        animation: pulse 2s infinite;
                    }

                    @keyframes pulse {
                        0% { opacity: 1; }
                        50% { opacity: 0.5; }
                        100% { opacity: 1; }
                    }

                    .option-arrow {
                        width: 16px;
                        height: 16px;
                        color: #8899a6;
                        flex-shrink: 0;
                        margin-left: 8px;
                    }

                    .support-option.connecting .status-dot {
                        background: #FF9800;
                        animation: spin 1s linear infinite;
                    }

                    .loading-skeleton {
                        padding: 20px;
                    }

                    .skeleton-item {
                        display: flex;
                        align-items: center;
                        gap: 12px;
                        padding: 16px 0;
                        margin-bottom: 8px;
                    }

                    .skeleton-avatar {
                        width: 32px;
                        height: 32px;
                        background: linear-gradient(90deg, #f0f0f0 25%, #e0e0e0 50%, #f0f0f0 75%);
                        background-size: 200% 100%;
                        animation: loading 1.5s infinite;
                        border-radius: 50%;
                        flex-shrink: 0;
                    }

                    .skeleton-info {
                        flex: 1;
                        display: flex;
                        flex-direction: column;
                        gap: 8px;
                    }

                    .skeleton-text {
                        height: 12px;
                        background: linear-gradient(90deg, #f0f0f0 25%, #e0e0e0 50%, #f0f0f0 75%);
                        background-size: 200% 100%;
                        animation: loading 1.5s infinite;
                        border-radius: 6px;
                    }

                    .skeleton-text.short {
                        width: 60%;
                    }

                    .panel-footer {
                        padding: 12px 20px;
                        border-top: 1px solid #f0f3f7;
                        text-align: center;
                    }

                    .footer-text {
                        font-size: 12px;
                        color: #8899a6;
                        line-height: 1.4;
                    }

                    @keyframes loading {
                        0% { background-position: 200% 0; }
                        100% { background-position: -200% 0; }
                    }

                    /* 手機端適配 */
                    @media (max-width: 480px) {
                        .support-assistant {
                            bottom: 20px;
                            right: 20px;
                        }
                        
                        .chat-bubble {
                            bottom: 75px;
                            right: 5px;
                            max-width: 160px;
                            padding: 12px 18px;
                            min-height: 40px;
                            border-radius: 18px 18px 5px 18px;
                        }
                        
                        .bubble-content {
                            font-size: 13px;
                            line-height: 1.2;
                        }
                        
                        .bubble-tail {
                            right: 18px;
                            width: 12px;
                            height: 12px;
                            bottom: -6px;
                        }
                        
                        .support-avatar {
                            width: 50px;
                            height: 50px;
                        }
                        
                        .avatar-face {
                            font-size: 24px;
                        }
                        
                        .support-panel {
                            width: calc(100vw - 40px);
                            max-width: 280px;
                            right: -10px;
                        }
                    }

                    /* 平板端適配 */
                    @media (min-width: 481px) and (max-width: 768px) {
                        .chat-bubble {
                            bottom: 75px;
                            right: 8px;
                            max-width: 190px;
                            font-size: 13px;
                        }
                    }
                </style>
            </head>
            <body>
                <div class="error-container">
                    <div class="emoji-icon">😟</div>
                    
                    <div class="title">连接失败</div>
                    <div class="subtitle">$subtitle</div>
                    
                    $customMessageSection
                    
                    <div class="details-section">
                        <div id="debug-info-content">
                            $debugInfo
                        </div>
                    </div>
                    
                    <button class="retry-button" onclick="handleRetry()">
                        <span id="buttonText">$buttonText</span>
                    </button>
                </div>

                <script>
                    function handleRetry() {
                        const button = document.querySelector('.retry-button');
                        const buttonText = button.querySelector('#buttonText');
                        
                        // 添加加载状态
                        buttonText.innerHTML = '<div class="loading"></div>正在切换...';
                        button.disabled = true;
                        
                        // 调用 Android 接口
                        setTimeout(() => {
                            if (typeof android !== 'undefined' && android.loadDefaultDomain) {
                                android.loadDefaultDomain();
                            } else {
                                // 开发环境模拟
                                setTimeout(() => {
                                    buttonText.innerHTML = '$buttonText';
                                    button.disabled = false;
                                }, 2000);
                            }
                        }, 500);
                    }

                    // 简单的触摸反馈
                    document.addEventListener('DOMContentLoaded', function() {
                        const button = document.querySelector('.retry-button');
                        
                        button.addEventListener('touchstart', function() {
                            if (!this.disabled) {
                                this.style.transform = 'scale(0.98)';
                            }
                        });
                        
                        button.addEventListener('touchend', function() {
                            this.style.transform = '';
                        });
                    });
                </script>
                
                <!-- 客服助手泡泡 -->
                <div class="support-assistant" id="supportAssistant">
                    <!-- 遮罩層 -->
                    <div class="overlay" id="overlay"></div>
                    
                    <!-- 對話泡泡 -->
                    <div class="chat-bubble" id="chatBubble">
                        <div class="bubble-content" id="bubbleContent">很高兴为您服务</div>
                        <div class="bubble-tail"></div>
                    </div>
                    
                    <!-- 客服選項面板 -->
                    <div class="support-panel" id="supportPanel">
                        <div class="support-list" id="supportList">
                            <!-- 載入骨架屏 -->
                            <div class="loading-skeleton" id="loadingSkeleton">
                                <div class="skeleton-item">
                                    <div class="skeleton-avatar"></div>
                                    <div class="skeleton-info">
                                        <div class="skeleton-text"></div>
                                        <div class="skeleton-text short"></div>
                                    </div>
                                </div>
                                <div class="skeleton-item">
                                    <div class="skeleton-avatar"></div>
                                    <div class="skeleton-info">
                                        <div class="skeleton-text"></div>
                                        <div class="skeleton-text short"></div>
                                    </div>
                                </div>
                            </div>
                        </div>
                        
                        <div class="panel-footer">
                            <div class="footer-text">24小时在线服务 • 平均响应时间 &lt; 30秒</div>
                        </div>
                    </div>
                    
                    <!-- 客服頭像按鈕 -->
                    <div class="support-avatar" id="supportAvatar">
                        <div class="avatar-face">👩‍💼</div>
                        <div class="online-indicator"></div>
                    </div>
                </div>
                
                <script>
                    // 客服助手相關變數
                    const chatMessages = [
                        "很高兴为您服务",
                        "我来协助您解决问题",
                        "点击联系客服",
                        "24小时在线服务",
                        "随时为您提供帮助"
                    ];
                    let currentMessageIndex = 0;
                    let isPanelOpen = false;
                    let isLoading = false;
                    let supportListCache = null;
                    let supportListLoaded = false;
                    let messageInterval;

                    function startMessageRotation() {
                        if (!isPanelOpen && !window.supportDisabled) {
                            messageInterval = setInterval(() => {
                                if (!isPanelOpen && !window.supportDisabled) {
                                    currentMessageIndex = (currentMessageIndex + 1) % chatMessages.length;
                                    const bubbleContent = document.getElementById('bubbleContent');
                                    if (bubbleContent) {
                                        bubbleContent.style.opacity = '0';
                                        setTimeout(() => {
                                            bubbleContent.textContent = chatMessages[currentMessageIndex];
                                            bubbleContent.style.opacity = '1';
                                        }, 150);
                                    }
                                }
                            }, 4000);
                        }
                    }

                    function stopMessageRotation() {
                        if (messageInterval) {
                            clearInterval(messageInterval);
                            messageInterval = null;
                        }
                    }

                    function showNoSupportAvailable() {
                        const chatBubble = document.getElementById('chatBubble');
                        const bubbleContent = document.getElementById('bubbleContent');
                        const avatarFace = document.querySelector('.avatar-face');
                        const supportAvatar = document.querySelector('.support-avatar');
                        const onlineIndicator = document.querySelector('.online-indicator');
                        
                        console.log('showNoSupportAvailable called');
                        
                        stopMessageRotation();
                        
                        if (window.noSupportInterval) {
                            clearInterval(window.noSupportInterval);
                        }
                        
                        if (avatarFace) {
                            avatarFace.textContent = '👩‍💼';
                            avatarFace.style.filter = 'grayscale(100%)';
                            avatarFace.style.opacity = '0.6';
                        }
                        
                        if (onlineIndicator) {
                            onlineIndicator.style.background = '#999999';
                            onlineIndicator.style.border = '3px solid white';
                            console.log('Status indicator updated to gray');
                        } else {
                            console.log('Online indicator not found');
                        }
                        
                        if (chatBubble && bubbleContent) {
                            const noSupportMessages = [
                                '暂无在线客服',
                                '稍后将为您服务',
                                '感谢您的耐心等待'
                            ];
                            let noSupportIndex = 0;
                            
                            bubbleContent.textContent = noSupportMessages[0];
                            chatBubble.style.opacity = '1';
                            chatBubble.style.visibility = 'visible';
                            chatBubble.classList.remove('hidden');
                            
                            const noSupportInterval = setInterval(() => {
                                noSupportIndex = (noSupportIndex + 1) % noSupportMessages.length;
                                bubbleContent.style.opacity = '0';
                                setTimeout(() => {
                                    bubbleContent.textContent = noSupportMessages[noSupportIndex];
                                    bubbleContent.style.opacity = '1';
                                }, 150);
                            }, 4000);
                            
                            window.noSupportInterval = noSupportInterval;
                        }
                        
                        if (supportAvatar) {
                            supportAvatar.style.cursor = 'not-allowed';
                            supportAvatar.style.opacity = '0.6';
                            supportAvatar.style.filter = 'grayscale(30%)';
                            supportAvatar.style.pointerEvents = 'none';
                            
                            const newAvatar = supportAvatar.cloneNode(true);
                            supportAvatar.parentNode.replaceChild(newAvatar, supportAvatar);
                            
                            console.log('Support avatar disabled completely');
                        }
                        
                        window.supportDisabled = true;
                        
                        const panel = document.getElementById('supportPanel');
                        const overlay = document.getElementById('overlay');
                        
                        if (panel) {
                            panel.classList.remove('show');
                            panel.style.pointerEvents = 'none';
                        }
                        
                        if (overlay) {
                            overlay.classList.remove('show');
                            overlay.style.pointerEvents = 'none';
                        }
                        
                        isPanelOpen = false;
                        
                        console.log("客服功能已完全禁用：暂无在线客服");
                    }

                    function toggleSupportPanel() {
                        if (window.supportDisabled) {
                            console.log("客服功能已禁用，無法開啟面板");
                            return false;
                        }
                        
                        if (isLoading) return false;
                        
                        if (!isPanelOpen) {
                            return openSupportPanel();
                        } else {
                            return closeSupportPanel();
                        }
                    }

                    function openSupportPanel() {
                        if (window.supportDisabled) {
                            console.log("客服已禁用，拒絕開啟面板");
                            return false;
                        }
                        
                        if (isPanelOpen) return false;
                        
                        const panel = document.getElementById('supportPanel');
                        const avatar = document.querySelector('.support-avatar');
                        const overlay = document.getElementById('overlay');
                        const chatBubble = document.getElementById('chatBubble');
                        
                        if (avatar && avatar.style.pointerEvents === 'none') {
                            console.log("頭像已禁用指針事件，拒絕開啟面板");
                            return false;
                        }
                        
                        if (panel && avatar && overlay) {
                            if (chatBubble) {
                                chatBubble.classList.add('hidden');
                            }
                            stopMessageRotation();
                            
                            overlay.classList.add('show');
                            panel.classList.add('show');
                            avatar.classList.add('active');
                            isPanelOpen = true;
                            
                            if (supportListCache && supportListCache.length > 0) {
                                displaySupportOptions(supportListCache);
                            } else if (!supportListLoaded) {
                                loadSupportOptions();
                            }
                            return true;
                        }
                        return false;
                    }

                    function closeSupportPanel() {
                        const panel = document.getElementById('supportPanel');
                        const avatar = document.querySelector('.support-avatar');
                        const overlay = document.getElementById('overlay');
                        const chatBubble = document.getElementById('chatBubble');
                        
                        if (panel && avatar && overlay) {
                            overlay.classList.remove('show');
                            panel.classList.remove('show');
                            avatar.classList.remove('active');
                            isPanelOpen = false;
                            
                            if (chatBubble && !window.supportDisabled) {
                                chatBubble.classList.remove('hidden');
                            }
                            startMessageRotation();
                        }
                    }

                    function preloadSupportList() {
                        if (supportListLoaded) return;
                        
                        supportListLoaded = true;
                        
                        if (typeof android !== 'undefined' && android.getSupportList) {
                            console.log('開始獲取客服列表...');
                            
                            android.getSupportList();
                            
                            setTimeout(() => {
                                if (!supportListCache || supportListCache.length === 0) {
                                    console.log("客服列表獲取超時或為空，顯示無客服狀態");
                                    showNoSupportAvailable();
                                }
                            }, 3000);
                        } else {
                            console.log("無法訪問Android接口，顯示無客服狀態");
                            setTimeout(() => {
                                showNoSupportAvailable();
                            }, 500);
                        }
                    }

                    function loadSupportOptions() {
                        if (supportListLoaded && supportListCache) {
                            displaySupportOptions(supportListCache);
                            return;
                        }
                        
                        isLoading = true;
                        const loadingSkeleton = document.getElementById('loadingSkeleton');
                        if (loadingSkeleton) {
                            loadingSkeleton.style.display = 'block';
                        }
                        
                        setTimeout(() => {
                            if (typeof android !== 'undefined' && android.getSupportList) {
                                android.getSupportList();
                            } else {
                                console.log("Android interface not available");
                                isLoading = false;
                                if (loadingSkeleton) {
                                    loadingSkeleton.style.display = 'none';
                                }
                            }
                        }, 500);
                    }

                    function displaySupportOptions(supportData) {
                        const supportList = document.getElementById('supportList');
                        const loadingSkeleton = document.getElementById('loadingSkeleton');
                        
                        console.log('displaySupportOptions called with data:', supportData);
                        
                        if (!supportData || supportData.length === 0) {
                            console.log('客服數據為空，顯示無客服狀態');
                            showNoSupportAvailable();
                            return;
                        }
                        
                        supportListCache = supportData;
                        
                        if (loadingSkeleton) {
                            loadingSkeleton.style.display = 'none';
                        }
                        
                        if (supportList) {
                            supportList.innerHTML = '';
                            
                            supportData.forEach((option, index) => {
                                const optionElement = createSupportOption(option, index);
                                supportList.appendChild(optionElement);
                            });
                        }
                        
                        isLoading = false;
                        console.log('成功顯示 ' + supportData.length + ' 個客服選項');
                    }

                    function createSupportOption(option, index) {
                        const button = document.createElement('button');
                        button.className = 'support-option';
                        button.setAttribute('data-url', option.linkUrl);

                        button.innerHTML = 
                            '<div class="option-avatar">' +
                                '<span class="option-avatar-emoji"></span>' +
                            '</div>' +
                            '<div class="option-info">' +
                                '<div class="option-name"></div>' +
                                '<div class="option-status">' +
                                    '<div class="status-dot"></div>' +
                                    '在线服务中' +
                                '</div>' +
                            '</div>' +
                            '<svg class="option-arrow" viewBox="0 0 24 24" fill="currentColor">' +
                                '<path d="M8.59,16.58L13.17,12L8.59,7.41L10,6L16,12L10,18L8.59,16.58Z"/>' +
                            '</svg>';

                        button.querySelector('.option-avatar-emoji').textContent = option.emoji || '👤';
                        button.querySelector('.option-name').textContent = String(option.name);

                        // 直接為按鈕添加點擊事件
                        button.addEventListener('click', function(e) {
                            e.preventDefault();
                            e.stopPropagation();
                            selectSupportOption(option.linkUrl, option.name);
                        });
                        
                        return button;
                    }

                    function selectSupportOption(url, name) {
                        console.log('选择客服:', name, url);
                        closeSupportPanel();
                        
                        if (typeof android !== 'undefined' && android.openSupportUrl) {
                            android.openSupportUrl(url, name);
                        } else {
                            window.open(url, '_blank');
                        }
                    }

                    // 初始化
                    document.addEventListener('DOMContentLoaded', function() {
                        const supportAvatar = document.querySelector('.support-avatar');
                        const overlay = document.getElementById('overlay');
                        
                        if (supportAvatar) {
                            supportAvatar.addEventListener('click', function(e) {
                                e.preventDefault();
                                e.stopPropagation();
                                toggleSupportPanel();
                            });
                            
                            supportAvatar.addEventListener('touchend', function(e) {
                                e.preventDefault();
                                e.stopPropagation();
                                toggleSupportPanel();
                            }, { passive: false });
                        }
                        
                        if (overlay) {
                            overlay.addEventListener('click', function(e) {
                                if (e.target === overlay) {
                                    closeSupportPanel();
                                }
                            });
                            
                            overlay.addEventListener('touchend', function(e) {
                                if (e.target === overlay) {
                                    closeSupportPanel();
                                }
                            }, { passive: false });
                        }
                        
                        // 預載入客服列表
                        setTimeout(() => {
                            preloadSupportList();
                        }, 1000);
                        
                        // 啟動消息輪播
                        setTimeout(() => {
                            startMessageRotation();
                        }, 2000);
                    });
                </script>
            </body>
            </html>
        """.trimIndent()

        Handler(webViewManager.context!!.mainLooper).post {
            webViewManager.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
        }
    }
}
