// The shared script of a published site (media/javascript.js). Each page calls
// initialize(width, height, scaleMode) in its head and layout() once it has loaded.
var pageWidth = 0;
var pageHeight = 0;
var pageScaleMode = 0;

function initialize(width, height, scaleMode) {
	pageWidth = width;
	pageHeight = height;
	pageScaleMode = scaleMode;
}

function layout() {
}
