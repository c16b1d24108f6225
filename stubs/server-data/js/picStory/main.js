// picStory engine script placeholder (the Cocos2d-x engine is a stand-in and runs no script)
var picStoryVersion = "1.18";
